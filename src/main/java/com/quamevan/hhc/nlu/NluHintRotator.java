/*
 * Rotates placeholder hints in an EditText every 3s while running. A hint changes only when the
 * field is empty; otherwise, or when there are no hints, the fallback placeholder is used. stop()
 * cancels the tick and restores the fallback.
 */
package com.quamevan.hhc.nlu;

import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/** 输入框空闲占位提示轮播工具。 */
public final class NluHintRotator {
    private static final long INTERVAL_MS = 3_000L;
    private final EditText target;
    private final CharSequence fallback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<String> hints = new ArrayList<>();
    private boolean running;
    private int index;

    public NluHintRotator(EditText target, CharSequence fallback) {
        this.target = target;
        this.fallback = fallback;
    }

    public void setHints(List<String> hints) {
        this.hints.clear();
        if (hints != null) {
            for (String hint : hints) {
                // Null and empty strings are dropped, so the list never holds blank hints.
                if (hint != null && !hint.isEmpty()) this.hints.add(hint);
            }
        }
        index = 0;
        // While running, the first new hint shows at once. While stopped, the placeholder only
        // switches to fallback if the new list is empty.
        if (running) applyNextIfEmpty();
        else if (this.hints.isEmpty()) target.setHint(fallback);
    }

    public void start() {
        if (running) return;
        running = true;
        applyNextIfEmpty();
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
        // Restores fallback even when the field holds text, because a hint is invisible then
        // anyway.
        target.setHint(fallback);
    }

    private final Runnable tick =
            new Runnable() {
                @Override
                public void run() {
                    if (!running) return;
                    applyNextIfEmpty();
                    // The tick reposts itself. stop() removes the pending post, and the running
                    // check ends a tick that is already running.
                    handler.postDelayed(this, INTERVAL_MS);
                }
            };

    private void applyNextIfEmpty() {
        // When the field has text, the hint and index stay as they are, so the rotation resumes
        // where it paused once the field is empty again.
        if (target.getText() != null && target.getText().length() > 0) return;
        if (hints.isEmpty()) {
            target.setHint(fallback);
            return;
        }
        target.setHint(hints.get(index % hints.size()));
        index = (index + 1) % hints.size();
    }
}
