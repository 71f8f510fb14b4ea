/*
 * Turns a horizontal ViewPager on its side. Each touch event has its axes swapped and rescaled
 * before the pager handles it. A VerticalPageTransformer is set at construction to place the
 * pages, and over-scroll effects are turned off.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that pages up and down: touches are swapped to X and the pages are moved by
 * {@link VerticalPageTransformer}.
 */
public class VerticalViewPager extends ViewPager {

    public VerticalViewPager(Context context) {
        this(context, null);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(true, new VerticalPageTransformer(this, (byte) 0));
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    /** Swaps the event's X and Y, scaled to this view's size. */
    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        // Maps the position in proportion. For example, in a 1080 by 1920 view a touch at (0,
        // 1920) becomes (1080, 0), so a downward drag reads as a horizontal one. A zero size gives
        // 0 instead of dividing by zero.
        float newX = height == 0 ? 0 : (ev.getY() / height) * width;
        float newY = width == 0 ? 0 : (ev.getX() / width) * height;
        ev.setLocation(newX, newY);
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        // The event is changed in place, and swapping a second time restores its original
        // coordinates for the children that get it when it is not intercepted.
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(swapXY(ev));
    }
}
