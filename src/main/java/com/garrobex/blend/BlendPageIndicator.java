/*
 * Draws one filled circle per adapter page of an attached ViewPager, using currentPageColor for
 * the current item and pageColor for the rest. setViewPager stores the pager and registers this
 * view as its page-change listener. From then on a page selection triggers a redraw, but scroll
 * progress does not. onDraw reads the page count and current item from the pager on every pass.
 */
package com.garrobex.blend;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One dot per page of the device pager, the current page in its own colour.
 */
public class BlendPageIndicator extends View implements ViewPager.OnPageChangeListener {

    /**
     * Reused for every circle; only its colour changes between draws.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private int currentPageColor = Color.BLUE;
    private int pageColor = Color.GRAY;

    public BlendPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        pager.addOnPageChangeListener(this);
        invalidate();
    }

    public void setCurrentPageColor(int color) {
        currentPageColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until a pager with an adapter is set. A page count of zero also draws
        // nothing, because the loop never runs.
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        int count = viewPager.getAdapter().getCount();
        // Dots are half the view height across, with centres two diameters apart, so each gap
        // equals one diameter. With height 40, width 200 and three pages: radius 10, step 40,
        // first centre (200 - 80) / 2 = 60, so the centres fall at 60, 100 and 140 on y 20.
        float radius = getHeight() / 4f;
        float step = radius * 4;
        float x = (getWidth() - step * (count - 1)) / 2;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == viewPager.getCurrentItem() ? currentPageColor : pageColor);
            canvas.drawCircle(x + i * step, getHeight() / 2f, radius, paint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
