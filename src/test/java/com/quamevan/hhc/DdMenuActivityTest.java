package com.quamevan.hhc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The DD menu screen, offline (demo menu, offline catalog) and against the virtual slave over TCP. */
@RunWith(RobolectricTestRunner.class)
public class DdMenuActivityTest {

    @Test
    public void demoMenuOpensReadOnlyAndRefusesEdits() {
        Intent[] started = new Intent[1];
        DdMenuActivity.startDemo(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public void startActivity(Intent intent) {
                started[0] = intent;
            }
        });
        DdMenuActivity activity = Robolectric.buildActivity(DdMenuActivity.class, started[0]).setup().get();
        await(() -> labels(activity).contains("Settings"));
        assertTrue(labels(activity).toString(), labels(activity).containsAll(List.of("PV", "Device information", "Loop test")));

        click(activity, "Settings");
        await(() -> labels(activity).contains("Polling address"));
        click(activity, "Polling address");
        assertEquals(activity.getString(R.string.msg_offline_read_only), toast());
    }

    // ---- helpers ----

    /** Runs the main looper until the condition holds; background threads run meanwhile. */
    static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static ListView list(DdMenuActivity activity) {
        return activity.findViewById(R.id.listView);
    }

    static List<String> labels(DdMenuActivity activity) {
        ListAdapter adapter = list(activity).getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) out.add(((DdMenuItem) adapter.getItem(i)).label);
        return out;
    }

    /** The value column of a row as the adapter draws it. */
    static String value(DdMenuActivity activity, String label) {
        ListView list = list(activity);
        View row = list.getAdapter().getView(labels(activity).indexOf(label), null, list);
        return ((TextView) row.findViewById(R.id.text_value)).getText().toString();
    }

    /** The text of the latest toast (the app's toasts carry their text in a layout of their own). */
    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString();
    }

    static void click(DdMenuActivity activity, String label) {
        ListView list = list(activity);
        int position = labels(activity).indexOf(label);
        assertTrue(label + " not in " + labels(activity), position >= 0);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
    }
}
