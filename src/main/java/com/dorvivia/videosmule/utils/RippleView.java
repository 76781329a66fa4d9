package com.dorvivia.videosmule.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * Layout wrapping a control. A tap draws a short expanding translucent circle from the touch
 * point and, when it ends, reports through OnRippleCompleteListener. The layout takes the taps of
 * its children, and while disabled (setEnabled(false)) it reports nothing.
 */
public class RippleView extends RelativeLayout {

    /**
     * Called once the ripple of a tap has finished.
     */
    public interface OnRippleCompleteListener {
        void onComplete(RippleView rippleView);
    }

    private static final int RIPPLE_DURATION = 150;
    private static final int RIPPLE_ALPHA = 90;

    private Paint ripplePaint;
    private ValueAnimator rippleAnimator;
    private OnRippleCompleteListener onCompletionListener;

    private boolean hasTouch = false;
    private float touchX, touchY;
    private float rippleX, rippleY, rippleRadius, maxRadius;
    private boolean rippling = false;

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ripplePaint.setStyle(Paint.Style.FILL);
        ripplePaint.setColor(Color.WHITE);
        ripplePaint.setAlpha(RIPPLE_ALPHA);
        setClickable(true);
    }

    public void setOnRippleCompleteListener(OnRippleCompleteListener listener) {
        this.onCompletionListener = listener;
    }

    /**
     * Children never get the taps: the whole area acts as one button.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            hasTouch = true;
            touchX = event.getX();
            touchY = event.getY();
        }
        return super.onTouchEvent(event);
    }

    /**
     * Starts the ripple; the listener is told when it ends. Does nothing while disabled or while
     * a ripple is still running, so a double tap reports once.
     */
    @Override
    public boolean performClick() {
        if (!isEnabled()) {
            hasTouch = false;
            return false;
        }
        super.performClick();
        startRipple();
        return true;
    }

    private void startRipple() {
        if (rippling) {
            hasTouch = false;
            return;
        }
        int w = getWidth();
        int h = getHeight();
        if (hasTouch) {
            rippleX = touchX;
            rippleY = touchY;
        } else {
            rippleX = w / 2f;
            rippleY = h / 2f;
        }
        hasTouch = false;
        // Far enough to reach the farthest corner from the touch point.
        float dx = Math.max(rippleX, w - rippleX);
        float dy = Math.max(rippleY, h - rippleY);
        maxRadius = (float) Math.sqrt(dx * dx + dy * dy);
        rippleRadius = 0;
        rippling = true;

        rippleAnimator = ValueAnimator.ofFloat(0f, 1f);
        rippleAnimator.setDuration(RIPPLE_DURATION);
        rippleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (Float) animation.getAnimatedValue();
                rippleRadius = maxRadius * fraction;
                ripplePaint.setAlpha((int) (RIPPLE_ALPHA * (1f - fraction / 2f)));
                invalidate();
            }
        });
        rippleAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                rippling = false;
                rippleRadius = 0;
                rippleAnimator = null;
                invalidate();
                if (onCompletionListener != null) {
                    onCompletionListener.onComplete(RippleView.this);
                }
            }
        });
        rippleAnimator.start();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (rippling && rippleRadius > 0) {
            canvas.drawCircle(rippleX, rippleY, rippleRadius, ripplePaint);
        }
    }
}
