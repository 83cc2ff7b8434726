/*
 * Builds modal pick dialogs for Option lists: a radio list that returns one Option, and a checkbox
 * list that returns the OR of the checked codes as a new Option. Every public entry point hops to
 * the main thread through runOnMain and then builds the dialog there. The await variants block the
 * calling thread on a lock until the Listener fires. Each dialog shares an AtomicBoolean between
 * its OK handler and its dismiss listener, so the listener is told exactly once: either the chosen
 * value or null.
 */
package com.quamevan.hhc.dd;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.quamevan.hhc.R;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** Single choice list (radio) and bit multi-select (checkbox) dialogs. */
public final class DdEnumPicker {

    /**
     * Receives null on cancel, on back or outside dismissal, when the activity is finishing or
     * destroyed, when options is null or empty, and from the await methods when the waiting thread
     * is interrupted.
     */
    public interface Listener {
        /** @param chosen null if cancelled */
        void onPicked(Option chosen);
    }

    /**
     * Immutable value pairing a numeric code with its display label; for the bit dialog, each code
     * is treated as a bit mask.
     */
    public static final class Option {
        public final int code;
        public final String label;

        public Option(int code, String label) {
            this.code = code;
            this.label = label;
        }
    }

    private DdEnumPicker() {
    }

    /** Non-blocking single choice. Result via Listener. */
    public static void showSingle(
            Activity activity,
            String title,
            String caption,
            List<Option> options,
            Integer preselectCode,
            boolean writable,
            Listener listener) {
        // If activity is null, the dialog code runs inline on the caller's thread and reports null
        // immediately.
        runOnMain(activity, () -> showSingleOnMain(
                activity, title, caption, options, preselectCode, writable, listener));
    }

    /** Blocking single choice (for background threads). Do not call from main thread. */
    public static Option awaitSingle(
            Activity activity,
            String title,
            String caption,
            List<Option> options,
            Integer preselectCode,
            boolean writable) {
        // The lock object, one-element arrays and done flag let the main-thread callback hand its
        // result back to this waiting thread; done guards against spurious wakeups.
        final Object lock = new Object();
        final Option[] out = new Option[1];
        final boolean[] done = new boolean[1];
        // The dialog only fires its callback after user action, so this thread must not be the
        // main thread: waiting here would stop the dialog from ever being shown or answered.
        runOnMain(activity, () -> showSingleOnMain(activity, title, caption, options, preselectCode, writable,
                chosen -> {
                    synchronized (lock) {
                        out[0] = chosen;
                        done[0] = true;
                        lock.notifyAll();
                    }
                }));
        // With a null activity the callback has already run inline, so done is true and the loop
        // exits without waiting.
        synchronized (lock) {
            while (!done[0]) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so callers can still see it, and reports no
                    // choice.
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
        return out[0];
    }

    /** Non-blocking bit choice. */
    public static void showBits(
            Activity activity,
            String title,
            String caption,
            List<Option> options,
            int initialBits,
            boolean writable,
            Listener listener) {
        // The listener receives a synthetic Option whose code holds the combined bits, not one of
        // the supplied options.
        runOnMain(activity, () -> showBitsOnMain(
                activity, title, caption, options, initialBits, writable, listener));
    }

    /** Blocking bit choice (for background threads). */
    public static Option awaitBits(
            Activity activity,
            String title,
            String caption,
            List<Option> options,
            int initialBits,
            boolean writable) {
        // Same handoff as awaitSingle; it likewise must not run on the main thread, because the
        // wait would block the dialog it is waiting for.
        final Object lock = new Object();
        final Option[] out = new Option[1];
        final boolean[] done = new boolean[1];
        runOnMain(activity, () -> showBitsOnMain(activity, title, caption, options, initialBits, writable,
                chosen -> {
                    synchronized (lock) {
                        out[0] = chosen;
                        done[0] = true;
                        lock.notifyAll();
                    }
                }));
        synchronized (lock) {
            while (!done[0]) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
        return out[0];
    }

    /**
     * Runs r synchronously when already on the main looper or when activity is null; otherwise it
     * posts r to the main looper and returns at once.
     */
    private static void runOnMain(Activity activity, Runnable r) {
        if (activity == null) {
            r.run();
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    private static void showSingleOnMain(
            Activity activity,
            String title,
            String caption,
            List<Option> options,
            Integer preselectCode,
            boolean writable,
            Listener listener) {
        // Checked on the main thread because the activity may have finished while the post was
        // queued.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            listener.onPicked(null);
            return;
        }
        if (options == null || options.isEmpty()) {
            listener.onPicked(null);
            return;
        }

        LinearLayout root = buildRoot(activity, caption);
        RadioGroup group = new RadioGroup(activity);
        group.setOrientation(RadioGroup.VERTICAL);

        // Holds the id of the preselected button; if several options share preselectCode, the last
        // one added ends up checked in the group.
        int checkedId = View.NO_ID;
        for (int i = 0; i < options.size(); i++) {
            Option opt = options.get(i);
            RadioButton rb = new RadioButton(activity);
            rb.setId(View.generateViewId());
            rb.setText(opt.label);
            rb.setTag(opt);
            // In read-only mode the rows are disabled, so the preselected row stays as the only
            // possible answer.
            rb.setEnabled(writable);
            applyListRowAppearance(activity, rb);
            // preselectCode is unboxed only after the null check.
            if (preselectCode != null && opt.code == preselectCode) {
                rb.setChecked(true);
                checkedId = rb.getId();
            }
            group.addView(rb, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        root.addView(wrapWithScrollIndicators(root, group), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The OK handler is null here and replaced after show(), so a press without a selection
        // can leave the dialog open.
        AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
                .setTitle(title)
                .setView(root)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel,
                        (d, w) -> listener.onPicked(null))
                .create();

        // The guard is shared by the dismiss listener and the OK handler, so dismissal after a
        // confirmed pick does not also deliver null.
        final AtomicBoolean fired = new AtomicBoolean(false);
        final Listener once = chosen -> {
            if (fired.compareAndSet(false, true)) {
                listener.onPicked(chosen);
            }
        };

        // Any dismissal (back, outside tap, Cancel, or the dismiss after OK) goes through here; it
        // reports null only if nothing has been reported yet.
        dialog.setOnDismissListener(d -> once.onPicked(null));
        dialog.show();

        // Buttons exist only after show(), which is why the click handlers are attached
        // afterwards.
        Button pos = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button neg = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        // Setting the button's own click listener replaces the builder's cancel callback, so
        // cancel reports null only through the dismiss listener's guard.
        neg.setOnClickListener(v -> dialog.dismiss());
        pos.setOnClickListener(v -> {
            int id = group.getCheckedRadioButtonId();
            RadioButton picked = id == View.NO_ID ? null : group.findViewById(id);
            // With no selection, OK does nothing and the dialog stays open; for example, a
            // read-only dialog with no preselect can only be closed by Cancel.
            if (picked == null) {
                return;
            }
            Option val = (Option) picked.getTag();
            if (fired.compareAndSet(false, true)) {
                listener.onPicked(val);
            }
            dialog.dismiss();
        });

        // OK starts disabled only when it is writable and nothing is preselected, and it becomes
        // enabled on the first check.
        if (checkedId == View.NO_ID && writable) {
            pos.setEnabled(false);
            group.setOnCheckedChangeListener((g, id) -> pos.setEnabled(id != View.NO_ID));
        }
    }

    private static void showBitsOnMain(
            Activity activity,
            String title,
            String caption,
            List<Option> options,
            int initialBits,
            boolean writable,
            Listener listener) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            listener.onPicked(null);
            return;
        }
        if (options == null || options.isEmpty()) {
            listener.onPicked(null);
            return;
        }

        LinearLayout root = buildRoot(activity, caption);
        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);

        CheckBox[] boxes = new CheckBox[options.size()];
        for (int i = 0; i < options.size(); i++) {
            Option opt = options.get(i);
            CheckBox cb = new CheckBox(activity);
            cb.setText(opt.label);
            // A box starts checked if its code shares any bit with initialBits. With codes 1, 2
            // and 4 and initialBits 6, the boxes for 2 and 4 start checked; a code of 3 would also
            // start checked.
            cb.setChecked((opt.code & initialBits) != 0);
            cb.setEnabled(writable);
            cb.setTag(opt);
            applyListRowAppearance(activity, cb);
            boxes[i] = cb;
            container.addView(cb, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        root.addView(wrapWithScrollIndicators(root, container), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Read-only mode shows a single closing button and no Cancel.
        int okRes = writable ? android.R.string.ok : R.string.trial_close;
        MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(activity)
                .setTitle(title)
                .setView(root)
                .setPositiveButton(okRes, null);
        if (writable) {
            b.setNegativeButton(android.R.string.cancel,
                    (d, w) -> listener.onPicked(null));
        }
        AlertDialog dialog = b.create();

        final AtomicBoolean fired = new AtomicBoolean(false);
        final Listener once = chosen -> {
            if (fired.compareAndSet(false, true)) {
                listener.onPicked(chosen);
            }
        };
        dialog.setOnDismissListener(d -> once.onPicked(null));
        dialog.show();

        Button neg = writable ? dialog.getButton(DialogInterface.BUTTON_NEGATIVE) : null;
        Button pos = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (neg != null) {
            neg.setOnClickListener(v -> dialog.dismiss());
        }
        // Read-only OK only dismisses, so the dismiss listener reports null.
        pos.setOnClickListener(v -> {
            if (!writable) {
                dialog.dismiss();
                return;
            }
            // OR of every checked code. For example, with 1 and 4 checked, bits is 5 and the
            // result is Option(5, "5"); with none checked, the result is Option(0, "0"), not null.
            int bits = 0;
            for (CheckBox cb : boxes) {
                if (cb.isChecked()) {
                    Option o = (Option) cb.getTag();
                    bits |= o.code;
                }
            }
            if (fired.compareAndSet(false, true)) {
                listener.onPicked(new Option(bits, String.valueOf(bits)));
            }
            dialog.dismiss();
        });
    }

    /** Material-style row sizing for RadioButton / CheckBox. */
    private static void applyListRowAppearance(Context context, CompoundButton button) {
        // Sizes are given in dp and converted to pixels. At density 2.0 this gives a 80px minimum
        // height, 40px start padding and 8px end padding.
        float density = context.getResources().getDisplayMetrics().density;
        int minHeight = Math.round(40f * density);
        int startPad = Math.round(20f * density);
        int endPad = Math.round(4f * density);
        button.setMinHeight(minHeight);
        button.setPaddingRelative(startPad, 0, endPad, 0);
        button.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        TypedValue tv = new TypedValue();
        // The attribute may resolve to a style reference or hold the value directly, so the
        // resource id is preferred and data is the fallback; if the theme lacks the attribute, the
        // default appearance stays.
        if (context.getTheme().resolveAttribute(com.google.android.material.R.attr.textAppearanceBodyLarge, tv, true)) {
            int resId = tv.resourceId != 0 ? tv.resourceId : tv.data;
            button.setTextAppearance(resId);
        }
    }

    private static LinearLayout buildRoot(Activity activity, String caption) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        float density = activity.getResources().getDisplayMetrics().density;
        // The cast truncates rather than rounds: at density 1.5 the side padding is 30px and the
        // top padding is 18px.
        int pad = (int) (20 * density);
        int topPad = (int) (12 * density);
        root.setPadding(pad, topPad, pad, 0);
        // The caption row is added only for a non-null, non-empty caption, placed above the
        // scrolling list.
        if (!TextUtils.isEmpty(caption)) {
            TextView cap = new TextView(activity);
            cap.setText(caption);
            cap.setTextSize(14);
            cap.setPadding(0, 0, 0, (int) (8 * density));
            root.addView(cap, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return root;
    }

    /** Wraps scroll content with top/bottom edge hints shown while more content lies above or below. */
    private static FrameLayout wrapWithScrollIndicators(LinearLayout root, View content) {
        Context context = root.getContext();
        FrameLayout wrapper = new FrameLayout(context);

        AnnotatedScrollView scroll = new AnnotatedScrollView(context);
        // Lets the content stretch to the scroll view's height when the list is shorter than the
        // space available.
        scroll.setFillViewport(true);
        scroll.addView(content);
        wrapper.addView(scroll, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The hint line is about 1dp tall but never less than 1px; for example, density 0.75 still
        // gives 1px and density 2.625 gives 3px.
        int hintHeight = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
        View topIndicator = buildScrollIndicator(context);
        // Hidden until the first update runs after layout; later updates use INVISIBLE, so the
        // lines never take up space.
        topIndicator.setVisibility(View.GONE);
        wrapper.addView(topIndicator, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                hintHeight,
                Gravity.TOP));

        View bottomIndicator = buildScrollIndicator(context);
        bottomIndicator.setVisibility(View.GONE);
        wrapper.addView(bottomIndicator, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                hintHeight,
                Gravity.BOTTOM));

        // Top hint shows when the list can scroll further up, bottom hint when it can scroll
        // further down; neither shows when everything fits.
        Runnable updateIndicators = () -> {
            topIndicator.setVisibility(scroll.canScrollVertically(-1) ? View.VISIBLE : View.INVISIBLE);
            bottomIndicator.setVisibility(scroll.canScrollVertically(1) ? View.VISIBLE : View.INVISIBLE);
        };
        scroll.setOnScrollChangeListener((v, scrollX, scrollY, oldX, oldY) -> updateIndicators.run());
        // Posted so the first check runs after the scroll view has been measured; the layout
        // listener repeats it when the size changes.
        scroll.post(updateIndicators);
        scroll.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                updateIndicators.run());
        return wrapper;
    }

    private static View buildScrollIndicator(Context context) {
        View indicator = new View(context);
        TypedValue tv = new TypedValue();
        // Fallback is black at alpha 0x1F, about 12% opacity.
        int color = 0x1F000000;
        if (context.getTheme().resolveAttribute(android.R.attr.colorForeground, tv, true)) {
            // When the theme gives a colour reference, it is resolved through getColor; otherwise
            // the raw value is used directly.
            color = tv.resourceId != 0 ? context.getColor(tv.resourceId) : tv.data;
            // Keeps the foreground's RGB but forces alpha to 0x1F, so 0xFFFFFFFF becomes
            // 0x1FFFFFFF.
            color = (color & 0x00FFFFFF) | 0x1F000000;
        }
        indicator.setBackgroundColor(color);
        return indicator;
    }

    /**
     * Adds no behaviour beyond ScrollView.
     */
    private static final class AnnotatedScrollView extends ScrollView {
        AnnotatedScrollView(Context context) {
            super(context);
        }
    }
}
