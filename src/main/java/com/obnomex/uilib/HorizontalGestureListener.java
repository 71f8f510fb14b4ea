/*
 * Turns gestures on a HorizontalListView into scrolling and item events. A touch-down marks the
 * touched children as pressed and defers to handleDown. Scroll, fling and tap-up clear the pressed
 * state. Scroll adds the finger's horizontal distance to nextOffset under the list's lock and
 * applies it. Taps and long presses find the child under the finger and report it to the list's
 * listeners. The child at index i always stands for adapter position leftViewIndex + 1 + i.
 */
package com.obnomex.uilib;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

final class HorizontalGestureListener extends GestureDetector.SimpleOnGestureListener {
    final HorizontalListView listView;

    HorizontalGestureListener(HorizontalListView horizontalListView) {
        listView = horizontalListView;
    }

    /**
     * Compares raw screen coordinates with the view's on-screen bounds, so the list's own scroll
     * offset and parent position don't matter. Rect.contains excludes the right and bottom edges.
     */
    private static boolean isTouchInside(MotionEvent event, View v) {
        Rect rect = new Rect();
        int[] ai = new int[2];
        v.getLocationOnScreen(ai);
        int left = ai[0];
        int right = left + v.getWidth();
        int top = ai[1];
        int bottom = top + v.getHeight();
        rect.set(left, top, right, bottom);
        return rect.contains((int) event.getRawX(), (int) event.getRawY());
    }

    @Override
    public final boolean onDown(MotionEvent motionevent) {
        // scrolling is reset at every touch-down and set again only by onScroll.
        listView.scrolling = false;
        for (int i = 0; i < listView.getChildCount(); i++) {
            final View child = listView.getChildAt(i);
            child.setPressed(isTouchInside(motionevent, child));
        }
        return listView.handleDown();
    }

    @Override
    public final boolean onFling(MotionEvent motionevent, MotionEvent e2,
            float velx, float vely) {
        for (int i = 0; i < listView.getChildCount(); i++) {
            final View child = listView.getChildAt(i);
            child.setPressed(false);
        }
        // Only the horizontal velocity is passed on, so the vertical part of a fling has no
        // effect.
        return listView.handleFling(velx);
    }

    @Override
    public final void onLongPress(final MotionEvent event) {
        if (listView.onItemLongClickListener == null)
            return;
        // Only the first child under the finger is reported. Example: with leftViewIndex 4, the
        // third child (i = 2) is reported as position 7, and its id is taken from the adapter at
        // 7.
        final int count = listView.getChildCount();

        for (int i = 0; i < count; i++) {
            final View child = listView.getChildAt(i);

            if (HorizontalGestureListener.isTouchInside(event, child)) {
                listView.onItemLongClickListener
                        .onItemLongClick(listView, child,
                                listView.leftViewIndex + 1 + i,
                                listView.adapter.getItemId(i
                                        + (listView.leftViewIndex + 1)));
                break;
            }
        }
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2,
            float distanceX, float distanceY) {
        for (int i = 0; i < listView.getChildCount(); i++) {
            final View child = listView.getChildAt(i);
            child.setPressed(false);
        }
        listView.scrolling = true;
        // distanceX is the previous x minus the current x, so dragging the finger left gives a
        // positive value that increases nextOffset. The cast drops the fraction, so moves of under
        // one pixel per event are lost.
        final int rightVisibleScroll = (int) distanceX;

        // nextOffset is changed and applied under the list's monitor, the same lock
        // HorizontalListObserver takes for dataChanged. currentOffset is copied after the lock is
        // released.
        synchronized (listView) {
            listView.nextOffset += rightVisibleScroll;
            listView.applyScroll();
        }
        listView.currentOffset = listView.nextOffset;
        return true;
    }

    @Override
    public final boolean onSingleTapConfirmed(final MotionEvent event) {
        boolean returnValue = false;
        // Returns false without searching unless a click or selected listener is set. When both
        // are set, each gets the same child, position and id, click first, and the result is true.
        if ((listView.onItemClickListener != null)
                || (listView.onItemSelectedListener != null)) {
            final int count = listView.getChildCount();

            for (int i = 0; i < count; i++) {
                final View child = listView.getChildAt(i);

                if (HorizontalGestureListener.isTouchInside(event, child)) {
                    if (listView.onItemClickListener != null) {
                        listView.onItemClickListener
                                .onItemClick(
                                        listView,
                                        child,
                                        listView.leftViewIndex + 1 + i,
                                        listView.adapter
                                                .getItemId(listView.leftViewIndex + 1 + i));
                        returnValue = true;
                    }

                    if (listView.onItemSelectedListener != null) {
                        listView.onItemSelectedListener
                                .onItemSelected(
                                        listView,
                                        child,
                                        listView.leftViewIndex + 1 + i,
                                        listView.adapter
                                                .getItemId(listView.leftViewIndex + 1 + i));
                        returnValue = true;
                    }
                    break;

                }
            }
        }
        return returnValue;
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent motionevent) {
        // Only clears the pressed state; item taps are reported from onSingleTapConfirmed.
        for (int i = 0; i < listView.getChildCount(); i++) {
            final View child = listView.getChildAt(i);
            child.setPressed(false);
        }
        return false;
    }
}
