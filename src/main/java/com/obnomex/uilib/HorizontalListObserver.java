/*
 * Relays adapter data-set events to a HorizontalListView. A change sets dataChanged under the
 * list's lock, and an invalidation resets the list. Both then request a redraw and a new layout.
 */
package com.obnomex.uilib;

import android.database.DataSetObserver;

final class HorizontalListObserver extends DataSetObserver {
    final HorizontalListView listView;

    HorizontalListObserver(HorizontalListView horizontalListView) {
        listView = horizontalListView;
    }

    @Override
    public final void onChanged() {
        synchronized (listView) {
            listView.dataChanged = true;
        }

        listView.invalidate();
        listView.requestLayout();
    }

    @Override
    public final void onInvalidated() {
        listView.reset();
        listView.invalidate();
        listView.requestLayout();
    }
}
