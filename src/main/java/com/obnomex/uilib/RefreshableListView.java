/*
 * Moves a ListView's content down by changing its top padding. The limit is 60 density-independent
 * pixels, and a RefreshScrollHandler bound to the list is made when the list is built.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A list whose top can be pulled down by a header offset; {@link RefreshScrollHandler} animates
 * the offset back.
 */
public class RefreshableListView extends ListView {

    /** The offset at which the header is fully shown. */
    int headerOffsetLimit;
    final Handler scrollHandler = new RefreshScrollHandler(this);

    public RefreshableListView(Context context) {
        this(context, null);
    }

    public RefreshableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converted to pixels with the screen density; for example, a density of 2.0 gives 120.
        headerOffsetLimit = (int) (60 * context.getResources().getDisplayMetrics().density);
    }

    /** Moves the list content down by offset pixels. */
    final void setHeaderOffset(int offset) {
        // Only the top padding is replaced: the previous top value is lost and the other three
        // sides are kept.
        setPadding(getPaddingLeft(), offset, getPaddingRight(), getPaddingBottom());
    }
}
