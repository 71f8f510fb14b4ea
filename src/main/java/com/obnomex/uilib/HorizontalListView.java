/*
 * Lays out adapter views side by side and scrolls them by offsets. nextOffset is where the strip
 * should be, and currentOffset is where it was last laid out; each layout pass shifts the children
 * by the difference. Only visible views stay attached. Views scrolled off either end are removed
 * and later handed back to the adapter for reuse. Flings run on a Scroller whose position is read
 * on each pass. scrollToItem, reset, applyScroll, onLayout and the fling start hold the view's
 * lock while they change offsets or children.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * A horizontally scrolling list (the reader's page thumbnail strip): children are laid out left
 * to right from the adapter, scrolled and flung by the gesture listener, and recycled as they
 * leave the view.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    boolean scrolling = false;
    /** Adapter position of the view left of the first child (-1 at the start). */
    int leftViewIndex = -1;
    /**
     * Adapter position of the next view to add on the right. The children hold the positions
     * strictly between leftViewIndex and this one.
     */
    int rightViewIndex = 0;
    /** Scroll position being moved to, and the one laid out. */
    int nextOffset;
    int currentOffset;
    /**
     * Largest allowed scroll offset. It stays unlimited until the last item has been added.
     */
    private int maxOffset = Integer.MAX_VALUE;
    /**
     * Left edge of the first child in view coordinates. Removing a child on the left adds its
     * width, and adding one on the left subtracts it.
     */
    private int displayOffset = 0;
    /**
     * When set, the next layout pass rebuilds the children at the same scroll position.
     */
    boolean dataChanged = false;

    ListAdapter adapter;
    AdapterView.OnItemClickListener onItemClickListener;
    AdapterView.OnItemSelectedListener onItemSelectedListener;
    AdapterView.OnItemLongClickListener onItemLongClickListener;

    private final Scroller scroller;
    private final GestureDetector gesture;
    private final LinkedList<View> removedViews = new LinkedList<View>();
    private final DataSetObserver observer = new HorizontalListObserver(this);

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gesture = new GestureDetector(context, new HorizontalGestureListener(this));
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter newAdapter) {
        if (adapter != null) adapter.unregisterDataSetObserver(observer);
        adapter = newAdapter;
        if (adapter != null) adapter.registerDataSetObserver(observer);
        reset();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
        scrollToItem(position);
    }

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    @Override
    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }

    @Override
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
    }

    /** Scrolls so that the item at index is the first one shown (as far as the end allows). */
    public final synchronized void scrollToItem(int index) {
        // Assumes every item is as wide as the first; e.g. index 5 with 120 px items gives offset
        // 600. The next layout then limits that to maxOffset.
        int width = getChildCount() > 0 ? getChildAt(0).getMeasuredWidth() : 0;
        // With no children yet, a fresh view for position 0 is measured to learn the width; that
        // view is not added.
        if (width <= 0 && adapter != null && adapter.getCount() > 0) {
            View v = adapter.getView(0, null, this);
            v.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
            width = v.getMeasuredWidth();
        }
        scroller.forceFinished(true);
        nextOffset = Math.max(0, index * width);
        requestLayout();
    }

    /** Empties the list and scrolls back to the start. */
    final synchronized void reset() {
        leftViewIndex = -1;
        rightViewIndex = 0;
        displayOffset = 0;
        currentOffset = 0;
        nextOffset = 0;
        maxOffset = Integer.MAX_VALUE;
        scroller.forceFinished(true);
        removeAllViewsInLayout();
        requestLayout();
    }

    /** A touch stops any fling. */
    final boolean handleDown() {
        scroller.forceFinished(true);
        return true;
    }

    final boolean handleFling(float velocityX) {
        synchronized (this) {
            // velocityX is negated because a leftward swipe has negative velocity but must raise
            // the offset. The fling stays between 0 and maxOffset.
            scroller.fling(nextOffset, 0, (int) -velocityX, 0, 0, maxOffset, 0, 0);
        }
        requestLayout();
        return true;
    }

    /** Moves the children to nextOffset at once. */
    final synchronized void applyScroll() {
        // Lays out now rather than waiting for the next layout pass, so a drag moves the children
        // at once.
        layoutChildren();
        invalidate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = super.dispatchTouchEvent(ev);
        // Children get the event first, and the gesture detector sees every event as well, so
        // drags work over clickable children.
        handled |= gesture.onTouchEvent(ev);
        return handled;
    }

    @Override
    protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        layoutChildren();
    }

    private void layoutChildren() {
        if (adapter == null || getWidth() == 0) return;

        if (dataChanged) {
            // reset zeroes every offset, and the old offset becomes the target. The rebuild
            // therefore adds items from position 0 up to the visible ones and places them back
            // where the list was.
            int old = currentOffset;
            reset();
            dataChanged = false;
            nextOffset = old;
        }
        if (scroller.computeScrollOffset()) {
            nextOffset = scroller.getCurrX();
        }
        if (nextOffset <= 0) {
            nextOffset = 0;
            scroller.forceFinished(true);
        }
        if (nextOffset >= maxOffset) {
            nextOffset = maxOffset;
            scroller.forceFinished(true);
        }

        // dx is how far the children move; e.g. going from offset 300 to 340 gives dx -40, which
        // shifts everything 40 px left.
        int dx = currentOffset - nextOffset;
        removeNonVisibleItems(dx);
        fillList(dx);
        positionItems(dx);
        currentOffset = nextOffset;

        // An unfinished fling schedules another layout, so the fling advances frame by frame until
        // the scroller stops.
        if (!scroller.isFinished()) {
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }

    private void addAndMeasureChild(View child, int viewPos) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null) {
            // Without params, a child is as wide as its content and as tall as the list.
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        addViewInLayout(child, viewPos, params, true);
        child.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
    }

    private void fillList(int dx) {
        int edge = displayOffset;
        View child = getChildAt(getChildCount() - 1);
        if (child != null) edge = child.getRight();
        fillListRight(edge, dx);

        edge = 0;
        child = getChildAt(0);
        if (child != null) edge = child.getLeft();
        fillListLeft(edge, dx);
    }

    private void fillListRight(int rightEdge, int dx) {
        // rightEdge is in unshifted coordinates, so dx is added to test whether the shifted edge
        // still leaves a gap.
        while (rightEdge + dx < getWidth() && rightViewIndex < adapter.getCount()) {
            View child = adapter.getView(rightViewIndex, removedViews.poll(), this);
            addAndMeasureChild(child, -1);
            rightEdge += child.getMeasuredWidth();
            if (rightViewIndex == adapter.getCount() - 1) {
                // Once the last item is in, the content ends at currentOffset + rightEdge; e.g.
                // 300 + 1100 with a width of 800 gives maxOffset 600, or 0 if all items fit.
                maxOffset = Math.max(0, currentOffset + rightEdge - getWidth());
            }
            rightViewIndex++;
        }
    }

    private void fillListLeft(int leftEdge, int dx) {
        while (leftEdge + dx > 0 && leftViewIndex >= 0) {
            View child = adapter.getView(leftViewIndex, removedViews.poll(), this);
            addAndMeasureChild(child, 0);
            leftEdge -= child.getMeasuredWidth();
            leftViewIndex--;
            // A prepended view moves the start further left, so positionItems places it before the
            // former first child.
            displayOffset -= child.getMeasuredWidth();
        }
    }

    private void removeNonVisibleItems(int dx) {
        View child = getChildAt(0);
        while (child != null && child.getRight() + dx <= 0) {
            // Adding the removed width keeps the next child at the same left edge.
            displayOffset += child.getMeasuredWidth();
            removedViews.offer(child);
            removeViewInLayout(child);
            leftViewIndex++;
            child = getChildAt(0);
        }
        child = getChildAt(getChildCount() - 1);
        while (child != null && child.getLeft() + dx >= getWidth()) {
            removedViews.offer(child);
            removeViewInLayout(child);
            rightViewIndex--;
            child = getChildAt(getChildCount() - 1);
        }
    }

    private void positionItems(int dx) {
        if (getChildCount() > 0) {
            // Children are placed edge to edge from the shifted first left edge, at top 0 and with
            // their measured height.
            displayOffset += dx;
            int left = displayOffset;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int width = child.getMeasuredWidth();
                child.layout(left, 0, left + width, child.getMeasuredHeight());
                left += width;
            }
        }
    }
}
