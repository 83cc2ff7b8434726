/*
 * Singleton lifecycle callback, once registered with the Application, that tracks the latest
 * visible activity and whether the app is in the foreground. Created, started and resumed events
 * store the activity in a weak reference, and pause clears it. A count of started but not yet
 * stopped activities switches isInBackground when it moves between 0 and 1.
 */
package com.quamevan.hhc;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import java.lang.ref.WeakReference;

public class CurrentActivityManager implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = CurrentActivityManager.class.getSimpleName();
    /**
     * Weak, so tracking never keeps a finished activity in memory; get() may return null once it
     * has been collected.
     */
    private WeakReference<Activity> currentActivity;
    /**
     * Example: A starts (1), then B starts (2) before A stops (1), so the app stays in the
     * foreground. Only when B stops (0) does the app count as being in the background.
     */
    private int activityCount = 0;
    private boolean isInBackground = true;

    private static final CurrentActivityManager instance = new CurrentActivityManager();

    public static CurrentActivityManager getInstance() {
        return instance;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.d(TAG, String.format("onActivityCreated: %s", activity.getTitle()));
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.d(TAG, String.format("onActivityStarted: %s", activity.getTitle()));
        currentActivity = new WeakReference<>(activity);
        if (activityCount == 0 && isInBackground) {
            Log.d(TAG, "应用进入前台");
            isInBackground = false;
        }
        ++activityCount;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.d(TAG, String.format("onActivityResumed: %s", activity.getTitle()));
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.d(TAG, String.format("onActivityPaused: %s", activity.getTitle()));
        // Cleared on pause, so getCurrentActivity returns null between one activity's pause and
        // the next one's start or resume.
        currentActivity = null;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.d(TAG,String.format("onActivityStopped: %s", activity.getTitle()));
        if(--activityCount == 0 && !isInBackground) {
            Log.d(TAG, "应用进入后台");
            isInBackground = true;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.d(TAG, String.format("onActivityDestroyed: %s", activity.getTitle()));
    }

    public Activity getCurrentActivity() {
        return currentActivity != null ? currentActivity.get() : null;
    }
}
