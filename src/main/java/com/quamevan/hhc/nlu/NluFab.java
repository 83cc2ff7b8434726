/*
 * Drives a floating card button that alternates between a compact 56dp state showing the
 * nlu_button label and a wider capsule showing the nlu_fab_hint string, with an optional shine
 * sweep while compact. start() posts expandCurrent after 1.7s. expandCurrent widens the card over
 * 220ms and then posts collapseCurrent 2.5s later. collapseCurrent narrows the card, advances the
 * hint index and posts expandCurrent again, so the cycle repeats until stop() clears the running
 * flag, the posted callbacks and the animator. The shine loop runs on its own handler, so each
 * loop can be stopped without touching the other. Once dismissForSession is called, a static flag
 * makes start() a no-op for the rest of the process.
 */
package com.quamevan.hhc.nlu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.material.card.MaterialCardView;
import com.quamevan.hhc.DdMenuActivity;
import com.quamevan.hhc.R;

import java.util.ArrayList;
import java.util.List;

public final class NluFab {
    /**
     * Width of the compact state in dp; dp() converts it to pixels and truncates the result.
     */
    private static final int COLLAPSED_DP = 56;
    private static final long HOLD_COLLAPSED_MS = 1_700L;
    private static final long HOLD_EXPANDED_MS = 2_500L;
    private static final long ANIM_MS = 220L;
    /** 待命流光：2s 间隔 + 按压时让位 */
    private static final long SHINE_INTERVAL_MS = 2_000L;
    private static final long SHINE_FIRST_MS = 120L;
    private static final long SHINE_MS = 1_500L;
    /**
     * Static, so it is shared by every instance and lasts as long as the process. Nothing in this
     * class sets it back to false.
     */
    private static boolean sDismissedThisSession;
    private final DdMenuActivity activity;
    private final MaterialCardView card;
    private final TextView text;
    private final View glow;
    private final ShineOverlayView shine;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Hint> hints = new ArrayList<>();
    /**
     * A separate handler is needed because stop() calls removeCallbacksAndMessages(null) on the
     * cycle handler, which would also drop shine ticks if both used the same one.
     */
    private final Handler shineHandler = new Handler(Looper.getMainLooper());
    private final Runnable shineRunnable = new Runnable() {
        @Override
        public void run() {
            // Once stopShine has cleared the flag, a tick that still runs exits without
            // rescheduling itself, which ends the loop.
            if (!shining) return;
            // The sweep only plays while the card is compact, on screen and not pressed. Otherwise
            // this tick skips the sweep but still keeps the 2s cadence.
            if (collapsed && card.getVisibility() == View.VISIBLE && card.isShown()
                    && !card.isPressed()) {
                shine.sweep(SHINE_MS);
            }
            scheduleShine(SHINE_INTERVAL_MS);
        }
    };
    private ValueAnimator animator;
    private boolean running;
    private boolean shining;
    /**
     * False only from expandCurrent until the next resetCollapsed. The shine tick reads it to
     * avoid sweeping over the capsule.
     */
    private boolean collapsed = true;
    /**
     * Always wrapped with a modulo before use, because setHints can replace the list with a
     * shorter one.
     */
    private int index;
    private Hint activeHint;

    public NluFab(
            DdMenuActivity activity,
            MaterialCardView card,
            TextView text,
            View glow,
            ShineOverlayView shine) {
        this.activity = activity;
        this.card = card;
        this.text = text;
        this.glow = glow;
        this.shine = shine;
        applyDarkElevation();
        installPressFeedback();
        resetCollapsed();
    }

    private void applyDarkElevation() {
        boolean night =
                (activity.getResources().getConfiguration().uiMode
                                & Configuration.UI_MODE_NIGHT_MASK)
                        == Configuration.UI_MODE_NIGHT_YES;
        card.setStrokeWidth(0);
        if (night) {
            int neon = ContextCompat.getColor(activity, R.color.fab_glow);
            card.setOutlineSpotShadowColor(neon);
            card.setOutlineAmbientShadowColor(neon);
            // glow may be null, and it is only shown or hidden when one was supplied.
            if (glow != null) {
                glow.setVisibility(View.VISIBLE);
                glow.setAlpha(0.75f);
            }
        } else if (glow != null) {
            glow.setVisibility(View.GONE);
        }
    }

    private void installPressFeedback() {
        card.setOnTouchListener(
                (v, event) -> {
                    int action = event.getActionMasked();
                    if (action == MotionEvent.ACTION_DOWN) {
                        // A press cancels a running sweep and shrinks the card. Release or cancel
                        // restores the scale and moves the next tick to 1.2s later, replacing any
                        // tick that was pending.
                        shine.stopSweep();
                        card.animate().scaleX(0.94f).scaleY(0.94f).setDuration(80L).start();
                    } else if (action == MotionEvent.ACTION_UP
                            || action == MotionEvent.ACTION_CANCEL) {
                        card.animate().scaleX(1f).scaleY(1f).setDuration(120L).start();
                        if (shining) scheduleShine(1_200L);
                    }
                    // Returning false leaves the event unconsumed, so the card's normal touch and
                    // click handling still runs.
                    return false;
                });
    }

    /** 启动待命流光 */
    public void startShine() {
        if (shining) return;
        shining = true;
        // The first sweep comes after a short delay. Later sweeps follow every 2s through the
        // runnable.
        scheduleShine(SHINE_FIRST_MS);
    }

    public void stopShine() {
        shining = false;
        shineHandler.removeCallbacksAndMessages(null);
        shine.stopSweep();
    }

    private void scheduleShine(long delayMs) {
        // Removing the pending tick first keeps at most one queued. Without this, repeated presses
        // and collapses would stack ticks and sweep more often.
        shineHandler.removeCallbacks(shineRunnable);
        shineHandler.postDelayed(shineRunnable, delayMs);
    }

    public void setHints(List<Hint> hints) {
        this.hints.clear();
        if (hints != null) this.hints.addAll(hints);
        // Restarts the rotation from the first hint but does not restart or interrupt a running
        // cycle.
        index = 0;
    }

    public static void dismissForSession() {
        sDismissedThisSession = true;
    }

    public void start() {
        // Requires the card to be visible at the time of the call. A second call while running is
        // ignored.
        if (sDismissedThisSession || running || card.getVisibility() != View.VISIBLE) return;
        running = true;
        resetCollapsed();
        handler.postDelayed(this::expandCurrent, HOLD_COLLAPSED_MS);
    }

    public void stop() {
        running = false;
        // Drops any pending expand or collapse post. Cancelling the animator sets its listener's
        // canceled flag, so the follow-up callback never runs.
        handler.removeCallbacksAndMessages(null);
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        activeHint = null;
        resetCollapsed();
    }

    @NonNull
    public String currentPrefill() {
        // Empty string while collapsed, because activeHint is cleared on every collapse and on
        // stop.
        return activeHint == null ? "" : activeHint.prefill;
    }

    @NonNull
    public String hintForPanel() {
        // With no hints, this falls back to activeHint, which can still hold a value after
        // setHints has emptied the list.
        if (hints.isEmpty()) return activeHint == null ? "" : activeHint.prefill;
        // Prefers the hint that is currently expanded, otherwise takes the one at index. Either
        // way index then advances. For example, with hints [A,B,C], index 1 and nothing expanded,
        // this returns B and sets index to 2. A call during an expansion also shifts the next
        // expanded hint, because collapseCurrent advances index again.
        String value =
                activeHint != null
                        ? activeHint.prefill
                        : hints.get(index % hints.size()).prefill;
        index = (index + 1) % hints.size();
        return value;
    }

    private void expandCurrent() {
        if (!running) return;
        collapsed = false;
        shine.stopSweep();
        // With an empty list, activeHint keeps its previous value, which is null after a reset.
        if (!hints.isEmpty()) activeHint = hints.get(index % hints.size());
        text.setText(capsuleText());
        text.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        int padding = dp(16);
        text.setPadding(padding, 0, padding, 0);
        // The size is set before expandedWidth measures the text, so the measured width matches
        // the 14sp capsule text.
        text.setTextSize(14f);
        text.setSelected(false);
        // Clearing and then setting the selected state restarts selection-driven TextView
        // behaviour such as marquee scrolling.
        text.setSelected(true);
        // getWidth is 0 before the first layout, so the compact width is used as the starting
        // point.
        int from = card.getWidth() > 0 ? card.getWidth() : dp(COLLAPSED_DP);
        int to = expandedWidth();
        animateWidth(from, to, () -> {
            if (!running) return;
            // Runs only when the widening finishes without being cancelled, then holds the capsule
            // open for 2.5s.
            handler.postDelayed(this::collapseCurrent, HOLD_EXPANDED_MS);
        });
    }

    private void collapseCurrent() {
        if (!running) return;
        animateWidth(
                card.getWidth(),
                dp(COLLAPSED_DP),
                () -> {
                    if (!running) return;
                    activeHint = null;
                    resetCollapsed();
                    // Math.max(1, ...) avoids a modulo by zero when there are no hints; in that
                    // case index stays 0.
                    index = (index + 1) % Math.max(1, hints.size());
                    handler.postDelayed(this::expandCurrent, HOLD_COLLAPSED_MS);
                });
    }

    private void resetCollapsed() {
        text.setText(activity.getString(R.string.nlu_button));
        text.setGravity(Gravity.CENTER);
        text.setPadding(0, 0, 0, 0);
        text.setTextSize(16f);
        text.setSelected(false);
        setWidth(dp(COLLAPSED_DP));
        collapsed = true;
        // When shining, the first sweep after collapsing is queued 120ms later, replacing the
        // pending 2s tick.
        if (shining) scheduleShine(SHINE_FIRST_MS);
    }

    private void animateWidth(int from, int to, @Nullable Runnable after) {
        // Cancelling the previous animation suppresses its after callback, so only the newest
        // width animation continues the cycle.
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(ANIM_MS);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(anim -> setWidth((int) anim.getAnimatedValue()));
        animator.addListener(
                new AnimatorListenerAdapter() {
                    // Android calls onAnimationEnd after onAnimationCancel too. This per-animation
                    // flag tells a natural end apart from a cancelled one.
                    private boolean canceled;

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        canceled = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (!canceled && after != null) after.run();
                    }
                });
        animator.start();
    }

    private void setWidth(int width) {
        ViewGroup.LayoutParams params = card.getLayoutParams();
        // Skips setLayoutParams when the width is unchanged, which avoids a redundant layout
        // request on every animation frame.
        if (params.width == width) return;
        params.width = width;
        card.setLayoutParams(params);
    }

    @NonNull
    private String capsuleText() {
        return activity.getString(R.string.nlu_fab_hint);
    }

    private int expandedWidth() {
        // Width is 16dp padding on each side, plus the measured text width, plus 8dp of slack,
        // then clamped between 56dp and the screen width minus 48dp. For example, at density 2
        // with 300px of text: 64+300+16=380px, which lies inside the range 112px to 984px on a
        // 1080px screen.
        int width =
                dp(16) * 2
                        + (int)
                                Math.ceil(
                                        text.getPaint().measureText(capsuleText()))
                        + dp(8);
        int maxWidth =
                activity.getResources().getDisplayMetrics().widthPixels
                        - dp(48);
        return Math.max(dp(COLLAPSED_DP), Math.min(width, maxWidth));
    }

    private int dp(int value) {
        // Truncates toward zero. At density 2.625, for example, dp(56) is 147.
        return (int) (value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Carries the text returned by currentPrefill and hintForPanel.
     */
    public static final class Hint {
        public final String prefill;

        public Hint(String prefill) {
            this.prefill = prefill;
        }
    }
}
