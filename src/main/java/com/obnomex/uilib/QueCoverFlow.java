/*
 * Pages through covers like any ViewPager and keeps a two-way link with its adapter when that
 * adapter is a CoverFlowAdapter. It sets the adapter's flow field to itself, forwards every page
 * selection to onCoverSelected, and calls onCoversShown once after the first layout that has
 * children. The measure specs are only stored here, and boundsView starts as the pager itself.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Swipes through the covers of a {@link CoverFlowAdapter}, one at a time; a tap on the selected
 * cover is passed to the adapter, a tap on another selects it.
 */
public class QueCoverFlow extends ViewPager {

    CoverFlowAdapter adapter;
    /** The last measure specs and the view whose bounds a cover takes. */
    int widthMeasureSpec, heightMeasureSpec;
    android.view.View boundsView;
    private boolean shown = false;

    public QueCoverFlow(Context context) {
        this(context, null);
    }

    public QueCoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The pager is its own bounds view until some other code sets the field.
        boundsView = this;
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (adapter != null) adapter.onCoverSelected(position);
            }
        });
    }

    @Override
    public void setAdapter(PagerAdapter pagerAdapter) {
        // Unlinks the previous adapter first, so an adapter that is replaced no longer points at
        // this flow.
        if (adapter != null) adapter.flow = null;
        // Any other PagerAdapter is still shown, but adapter stays null, so no cover callbacks are
        // made.
        adapter = pagerAdapter instanceof CoverFlowAdapter ? (CoverFlowAdapter) pagerAdapter : null;
        if (adapter != null) adapter.flow = this;
        // Reset so that the new adapter gets its own onCoversShown after the next layout.
        shown = false;
        super.setAdapter(pagerAdapter);
        // Tells the adapter which cover it starts on right away, without waiting for a page
        // change. This is skipped for an empty adapter.
        if (adapter != null && adapter.getCoverCount() > 0) adapter.onCoverSelected(getCurrentItem());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        this.widthMeasureSpec = widthMeasureSpec;
        this.heightMeasureSpec = heightMeasureSpec;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // shown is set before the call, so the callback fires only once per adapter, even if it
        // causes another layout.
        if (!shown && adapter != null && getChildCount() > 0) {
            shown = true;
            adapter.onCoversShown();
        }
    }
}
