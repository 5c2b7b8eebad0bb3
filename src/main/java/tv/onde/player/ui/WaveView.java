/*
 * Draws three animated sine strokes across the view through a horizontal gradient shader. A
 * repeating linear ValueAnimator sweeps a shared phase from 0 to 1 every 1.8 s, and each update
 * redraws; onDraw derives each wave's offset, amplitude and position from that phase.
 * updateRunning starts or cancels the animator as attachment and visibility change, and detaching
 * cancels it. The shader is rebuilt in onSizeChanged because its gradient spans the current width.
 */
package tv.onde.player.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import tv.onde.player.R;

/**
 * Three stacked sine-wave strokes on an accent gradient. Animation runs only
 * while the view is shown.
 */
public class WaveView extends View {

    private static final int WAVES = 3;
    private static final long PERIOD_MS = 1_800L;

    /**
     * One Paint and one Path are reused for every wave on every frame; onDraw resets the path and
     * overwrites width and alpha for each wave.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final ValueAnimator animator;
    /**
     * Animation progress in [0, 1], written by the animator's update listener and read in onDraw.
     */
    private float phase;
    private int accent;
    private int light;

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        accent = context.getColor(R.color.onde_accent);
        light = context.getColor(R.color.onde_focus);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);

        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(PERIOD_MS);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            phase = (float) a.getAnimatedValue();
            invalidate();
        });
        // The view is decorative only, so it is hidden from accessibility services.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The gradient runs light to accent to light across the full width; until the first size
        // change the paint has no shader.
        paint.setShader(new LinearGradient(0, 0, w, 0, new int[]{light, accent, light},
                null, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateRunning();
    }

    @Override
    protected void onDetachedFromWindow() {
        animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateRunning();
    }

    private void updateRunning() {
        // animator is final but still reads null if this runs before the constructor assigns it.
        if (animator == null) return;
        // isShown also requires every ancestor to be visible, so hiding a parent stops the
        // animation too.
        boolean shown = isAttachedToWindow() && isShown();
        if (shown && !animator.isStarted()) animator.start();
        else if (!shown && animator.isStarted()) animator.cancel();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing uses the padded area, and nothing is drawn until that area has positive size.
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (w <= 0 || h <= 0) return;

        // Stroke width tracks the available height, with a 2px floor.
        float stroke = Math.max(2f, h / 14f);
        // For a 70 px content height: stroke is 5 px and the base amplitude is 17.5 px.
        float amplitude = h / 4f;
        double twoPi = Math.PI * 2;

        for (int i = 0; i < WAVES; i++) {
            // Offset each wave so they read as a woven, breathing cluster.
            double offset = phase * twoPi + i * 0.9;
            // The sine factor swings between 0.3 and 1, so each wave's amplitude pulses between
            // 0.126 and 0.42 of the base amplitude, out of step with the others.
            float amp = 0.42f * amplitude * (0.65f + 0.35f * (float) Math.sin(phase * twoPi + i * 2.1));
            // The centres split the height into four bands: wave i sits at (i + 1) / 4 of the
            // padded height.
            float centre = getPaddingTop() + h * (i + 1) / (WAVES + 1f);
            // Taper the horizontal extent so waves converge.
            float inset = (w * 0.08f) * i;
            // Each wave loses 8% of the width per index on each side, so the third wave is 16%
            // shorter at both ends.
            float x0 = getPaddingLeft() + inset;
            float x1 = getPaddingLeft() + w - inset;

            path.reset();
            // 48 segments approximate 1.5 sine periods across the span, and subtracting offset
            // scrolls the wave as phase advances.
            int steps = 48;
            for (int s = 0; s <= steps; s++) {
                float t = s / (float) steps;
                float x = x0 + (x1 - x0) * t;
                float y = centre + amp * (float) Math.sin(t * twoPi * 1.5 - offset);
                if (s == 0) path.moveTo(x, y);
                else path.lineTo(x, y);
            }
            // Later waves are thinner and fainter: widths of 100, 80 and 60% of the stroke, with
            // alpha 255, 190 and 120.
            paint.setStrokeWidth(stroke * (i == 0 ? 1f : i == 1 ? 0.8f : 0.6f));
            paint.setAlpha(i == 0 ? 255 : i == 1 ? 190 : 120);
            canvas.drawPath(path, paint);
        }
    }
}
