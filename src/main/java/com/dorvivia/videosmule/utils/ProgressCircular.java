/*
 * Draws a loading arc whose start angle and length are both computed from the time elapsed since
 * startAnimation. Each onDraw paints one frame and then asks for the next one, so the motion is a
 * redraw loop. startAnimation begins the loop, and hiding the view breaks it.
 */
package com.dorvivia.videosmule.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.dorvivia.videosmule.R;

/**
 * Indeterminate spinner: a rotating arc whose length grows and shrinks. It only redraws itself
 * while it is started and shown.
 */
public class ProgressCircular extends View {

    private static final int DEFAULT_SIZE_DP = 48;
    private static final int DEFAULT_STROKE_DP = 4;
    /** One full turn of the arc, in milliseconds. */
    private static final long ROTATION_PERIOD = 1200;
    /** One grow-and-shrink cycle of the arc length, in milliseconds. */
    private static final long SWEEP_PERIOD = 1600;

    private Paint arcPaint;
    private final RectF arcBounds = new RectF();
    private boolean started = false;
    /**
     * Uptime of the first startAnimation call; every frame's angles are derived from the time
     * since then.
     */
    private long startTime;

    public ProgressCircular(Context context, AttributeSet attrs) {
        super(context, attrs);
        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setStrokeWidth(dp(DEFAULT_STROKE_DP));
        arcPaint.setColor(themeAccentColor());
    }

    /** The spinner is always indeterminate; every caller passes true. */
    public void setIndeterminate(boolean indeterminate) {
    }

    /**
     * Starts spinning. Nothing is drawn until this is called.
     */
    public void startAnimation() {
        // A second call keeps the original start time, so the arc does not jump back to its first
        // frame.
        if (!started) {
            started = true;
            startTime = SystemClock.uptimeMillis();
        }
        // Invalidates on every call, which restarts the frame loop if it stopped while the view
        // was hidden.
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 48 dp of content plus padding; at density 2 this asks for 96 px before the parent's
        // limits apply.
        int size = (int) dp(DEFAULT_SIZE_DP);
        int w = resolveSize(size + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int h = resolveSize(size + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!started) return;

        float stroke = arcPaint.getStrokeWidth();
        float contentW = getWidth() - getPaddingLeft() - getPaddingRight();
        float contentH = getHeight() - getPaddingTop() - getPaddingBottom();
        // The stroke is centred on the arc path, so half of it would spill over each side;
        // removing one stroke width keeps it inside. With 96 px and an 8 px stroke the diameter is
        // 88 px.
        float diameter = Math.min(contentW, contentH) - stroke;
        // A view too small to hold the stroke draws nothing.
        if (diameter <= 0) return;
        float left = getPaddingLeft() + (contentW - diameter) / 2f;
        float top = getPaddingTop() + (contentH - diameter) / 2f;
        arcBounds.set(left, top, left + diameter, top + diameter);

        long elapsed = SystemClock.uptimeMillis() - startTime;
        // Example: 300 ms elapsed gives a start angle of 90 degrees, and 1500 ms wraps to the same
        // 90.
        float rotation = 360f * (elapsed % ROTATION_PERIOD) / ROTATION_PERIOD;
        float phase = (float) (elapsed % SWEEP_PERIOD) / SWEEP_PERIOD;
        // Arc length goes 20 -> 280 -> 20 degrees over one sweep period.
        float sweep = 20f + 260f * (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * phase));
        // At a quarter phase, 400 ms into a sweep, the cosine is 0, so the arc spans 150 degrees.
        canvas.drawArc(arcBounds, rotation, sweep, false, arcPaint);

        // Schedules the next frame only while the view is visible, so a hidden spinner stops
        // redrawing.
        if (isShown()) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private float dp(int value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    private int themeAccentColor() {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so data holds the colour value itself rather than a resource
        // reference.
        getContext().getTheme().resolveAttribute(R.attr.colorAccent, value, true);
        return value.data;
    }
}
