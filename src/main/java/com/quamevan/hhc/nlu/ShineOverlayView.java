/*
 * Draws a one-time diagonal shine across a pill-shaped view. sweep animates progress from 0 to 1,
 * and onDraw paints two tilted gradient bands centered on the same moving x position: a wide
 * multicolor halo and a narrow white core. onSizeChanged must have run with a non-zero size before
 * sweep does anything, since it builds the gradients and rounded clip path that onDraw uses. A
 * progress of -1 marks the idle state, in which nothing is drawn.
 */
package com.quamevan.hhc.nlu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * Rainbow light sweep that streaks once across the view.
 */
public final class ShineOverlayView extends View {

    /**
     * Band width is the smaller of 75% of the view width and 56dp. With a 300px view at density 2
     * that is min(225, 112) = 112px.
     */
    private static final float BAND_WIDTH_RATIO = 0.75f;
    private static final float BAND_MAX_DP = 56f;
    private static final float TILT_DEGREES = 18f;
    /** Width of the white hot-core, relative to band width. */
    private static final float CORE_WIDTH_RATIO = 0.22f;

    private static final int[] RAINBOW_COLORS = {
            0x0000EAFF, // transparent cyan ends
            0x0000EAFF,
            0xFF00EAFF,
            0xFF54FFD0,
            0xFFFFF06A,
            0xFFFF63D6,
            0xFFA37BFF,
            0xFF00EAFF,
            0x0000EAFF,
            0x0000EAFF,
    };
    private static final float[] RAINBOW_STOPS = {
            0f, 0.10f, 0.20f, 0.34f, 0.46f, 0.58f, 0.70f, 0.82f, 0.92f, 1f,
    };

    private static final int[] CORE_COLORS = {
            0x00FFFFFF,
            0x66FFFFFF,
            0xCCFFFFFF,
            0xFFFFFFFF,
            0xCCFFFFFF,
            0x66FFFFFF,
            0x00FFFFFF,
    };
    private static final float[] CORE_STOPS = {
            0f, 0.20f, 0.38f, 0.50f, 0.62f, 0.80f, 1f,
    };

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final Matrix gradientMatrix = new Matrix();
    private final Path clipPath = new Path();

    private LinearGradient rainbow;
    private LinearGradient core;

    private float progress = -1f;
    private float bandWidth;
    private ValueAnimator sweepAnimator;

    public ShineOverlayView(Context context) {
        this(context, null);
    }

    public ShineOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The overlay is decorative, so it takes no clicks, no focus and no accessibility
        // traversal.
        setClickable(false);
        setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0) return;
        float d = getResources().getDisplayMetrics().density;
        bandWidth = Math.min(w * BAND_WIDTH_RATIO, BAND_MAX_DP * d);
        rainbow = new LinearGradient(0f, 0f, bandWidth, 0f,
                RAINBOW_COLORS, RAINBOW_STOPS, Shader.TileMode.CLAMP);
        float coreWidth = bandWidth * CORE_WIDTH_RATIO;
        core = new LinearGradient(0f, 0f, coreWidth, 0f,
                CORE_COLORS, CORE_STOPS, Shader.TileMode.CLAMP);
        clipPath.reset();
        // A corner radius of half the height rounds the ends into a pill. Both passes in onDraw
        // paint this path, so the shine stays inside it.
        clipPath.addRoundRect(0, 0, w, h, h / 2f, h / 2f, Path.Direction.CW);
    }

    /** Run a single sweep, then stop. */
    public void sweep(long durationMs) {
        if (rainbow == null || getWidth() <= 0 || getHeight() <= 0) return;
        // A call while a sweep is running is ignored rather than restarting it.
        if (sweepAnimator != null) return;
        sweepAnimator = ValueAnimator.ofFloat(0f, 1f);
        sweepAnimator.setDuration(durationMs);
        sweepAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        sweepAnimator.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            invalidate();
        });
        sweepAnimator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator a) {
                sweepAnimator = null;
                progress = -1f;
                invalidate();
            }
        });
        sweepAnimator.start();
    }

    /** Cancel an in-flight sweep immediately. */
    public void stopSweep() {
        if (sweepAnimator != null) {
            // Cancel also fires the end listener, which clears the same fields. The checks here
            // make the reset hold either way and skip the redraw when the view is already idle.
            sweepAnimator.cancel();
            sweepAnimator = null;
        }
        if (progress >= 0f) {
            progress = -1f;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (progress < 0f || rainbow == null) return;
        float w = getWidth();
        float h = getHeight();
        // The band center runs from one band width left of the view to one band width past its
        // right edge, so the band enters and leaves fully off-screen. With w=300 and a 112px band,
        // progress 0 gives -112 and progress 1 gives 412.
        float traveled = -bandWidth + (w + 2f * bandWidth) * progress;

        // 1) Outer rainbow halo.
        gradientMatrix.reset();
        // The gradient spans 0 to bandWidth, so shifting by half its width centers it on traveled,
        // and the rotation about the view center then tilts it. CLAMP extends the fully
        // transparent end colors, so only the band itself shows.
        gradientMatrix.postTranslate(traveled - bandWidth / 2f, 0f);
        gradientMatrix.postRotate(TILT_DEGREES, w / 2f, h / 2f);
        rainbow.setLocalMatrix(gradientMatrix);
        paint.setShader(rainbow);
        canvas.drawPath(clipPath, paint);

        // 2) White hot-core. Same center, narrower width, sharper
        //    falloff to white center - simulates a brighter "needle" inside the halo.
        float coreW = bandWidth * CORE_WIDTH_RATIO;
        gradientMatrix.reset();
        gradientMatrix.postTranslate(traveled - coreW / 2f, 0f);
        gradientMatrix.postRotate(TILT_DEGREES, w / 2f, h / 2f);
        core.setLocalMatrix(gradientMatrix);
        paint.setShader(core);
        canvas.drawPath(clipPath, paint);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the animator so it does not keep invalidating a view that is no longer attached.
        stopSweep();
        super.onDetachedFromWindow();
    }
}
