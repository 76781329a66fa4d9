/*
 * Draws one small outlined circle per page of a ViewPager, plus a filled circle over the current
 * page. setViewPager registers this view as the pager's page-change listener. onPageScrolled then
 * feeds currentPage and pageOffset, which onDraw uses to slide the filled circle between two
 * outlines. Each event is also passed on to the outside listener. onMeasure and onDraw read the
 * page count from the pager's adapter, so notifyDataSetChanged must be called after the adapter
 * changes to get a new measure.
 */
package com.dorvivia.videosmule.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of circles, one per page of the bound ViewPager, with the current page filled. The filled
 * circle follows the pager while it scrolls. Every page event is forwarded to the listener set
 * with setOnPageChangeListener.
 */
public class CirclePageIndicator extends View implements PageIndicator {

    /**
     * Fills the inside of each page circle; transparent by default, so onDraw skips it until
     * setPageColor gives it some alpha.
     */
    private final Paint paintPageFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Colour of the moving current-page circle, drawn last so it covers the outline under it.
     */
    private final Paint paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Defaults to 3 dp, while the outline width defaults to 1 dp.
     */
    private float radius;

    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    /**
     * Index of the leftmost page touched by the current scroll; together with pageOffset it places
     * the filled circle.
     */
    private int currentPage;
    /**
     * Fraction from 0 to 1 of the way from currentPage to the next page.
     */
    private float pageOffset;
    /**
     * Kept so onPageSelected can tell a settled selection from one that arrives during a drag.
     */
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        radius = 3 * density;
        paintPageFill.setStyle(Paint.Style.FILL);
        paintPageFill.setColor(Color.TRANSPARENT);
        paintStroke.setStyle(Paint.Style.STROKE);
        paintStroke.setColor(Color.LTGRAY);
        paintStroke.setStrokeWidth(density);
        paintFill.setStyle(Paint.Style.FILL);
        paintFill.setColor(Color.WHITE);
    }

    /** Colour of the current page's circle. */
    public void setFillColor(int fillColor) {
        paintFill.setColor(fillColor);
        invalidate();
    }

    /** Colour inside the circles of the other pages. */
    public void setPageColor(int pageColor) {
        paintPageFill.setColor(pageColor);
        invalidate();
    }

    /** Colour of the outline drawn around every circle. */
    public void setStrokeColor(int strokeColor) {
        paintStroke.setColor(strokeColor);
        invalidate();
    }

    /** Outline width in pixels; 0 draws no outline. */
    public void setStrokeWidth(float strokeWidth) {
        paintStroke.setStrokeWidth(strokeWidth);
        invalidate();
    }

    /** Circle radius in pixels. */
    public void setRadius(float radius) {
        this.radius = radius;
        requestLayout();
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Binding the same pager again returns early, so this view is never added as its listener
        // twice.
        if (viewPager == view) {
            return;
        }
        if (viewPager != null) {
            // Detaches from the previous pager so its scrolls no longer move this indicator.
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = view;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(this);
            currentPage = viewPager.getCurrentItem();
        }
        pageOffset = 0;
        requestLayout();
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        // Also moves the pager, which can call back into onPageSelected or onPageScrolled.
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        if (viewPager != null) {
            viewPager.setCurrentItem(item);
        }
        // Set even without a pager, so the filled circle shows that page once one is bound and
        // drawn.
        currentPage = item;
        pageOffset = 0;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        requestLayout();
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a swipe from page 1 to page 2 this stays 1 while the offset rises from 0 toward
        // 1.
        currentPage = position;
        pageOffset = positionOffset;
        invalidate();
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // While a drag or settle runs, onPageScrolled already moves the circle; taking the new
        // position here would make it jump ahead before the scroll ends.
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
            currentPage = position;
            pageOffset = 0;
            invalidate();
        }
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        scrollState = state;
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }

    private int getPageCount() {
        // No pager or no adapter counts as 0 pages, and onDraw then draws nothing.
        if (viewPager == null) return 0;
        PagerAdapter adapter = viewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: 3 pages with radius 6 px and no padding ask for 36 + 12 + 1 = 49 px of width
        // and 13 px of height; the extra pixel covers the truncation to int.
        int count = getPageCount();
        // Circles are 2 radius wide with 1 radius between them.
        int wanted = (int) (getPaddingLeft() + getPaddingRight()
                + count * 2 * radius + Math.max(0, count - 1) * radius + 1);
        int wantedHeight = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 1);
        setMeasuredDimension(resolveSize(wanted, widthMeasureSpec),
                resolveSize(wantedHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) return;
        // Clamps after the adapter shrinks, so the filled circle never sits past the last outline.
        if (currentPage >= count) {
            currentPage = count - 1;
        }

        // Centre-to-centre distance: one diameter plus one radius of gap.
        float step = 3 * radius;
        float totalWidth = count * 2 * radius + (count - 1) * radius;
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // Centres the row in the content box and moves to the first circle's centre; a view
        // narrower than the row overflows evenly on both sides.
        float firstX = getPaddingLeft() + (contentWidth - totalWidth) / 2f + radius;
        float cy = getPaddingTop() + contentHeight / 2f;

        float strokeWidth = paintStroke.getStrokeWidth();
        // Pulls the outline in by half its width, so the stroke, which straddles the path, ends at
        // the radius and stays under the filled circle.
        float pageRadius = strokeWidth > 0 ? radius - strokeWidth / 2f : radius;
        for (int i = 0; i < count; i++) {
            float cx = firstX + i * step;
            // Alpha 0 would show nothing, so that draw is skipped.
            if (paintPageFill.getAlpha() > 0) {
                canvas.drawCircle(cx, cy, pageRadius, paintPageFill);
            }
            if (strokeWidth > 0) {
                canvas.drawCircle(cx, cy, pageRadius, paintStroke);
            }
        }

        // Example: radius 6, currentPage 1 and offset 0.5 put the fill 1.5 steps, or 27 px, right
        // of the first centre, halfway between circles 1 and 2.
        float fillX = firstX + (currentPage + pageOffset) * step;
        canvas.drawCircle(fillX, cy, radius, paintFill);
    }
}
