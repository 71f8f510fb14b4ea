/*
 * Keeps up to capacity rendered cover views, each tied to an adapter position, for the flow to
 * draw. On a miss, obtainView asks the flow's adapter for a fresh view, measures it with the
 * flow's measure specs and lays it out to boundsView. It then builds its drawing cache. Once the
 * list is full, the list does not grow; the entry whose position lies furthest from the current
 * one takes the new view and position.
 */
package com.obnomex.uilib;

import android.view.View;

import java.util.Iterator;
import java.util.LinkedList;

final class CoverFlowViewCache {
    final QueCoverFlow flow;
    protected LinkedList<CachedView> entries;
    protected int capacity;

    CoverFlowViewCache(QueCoverFlow coverFlow, int i) {
        flow = coverFlow;
        entries = new LinkedList<>();
        capacity = i;
    }

    /**
     * Synchronized on the cache, so a lookup and a replacement never interleave on entries. A hit
     * matches by position only and returns the cached view as is, without rebinding it.
     */
    public final synchronized View obtainView(int current, int position) {
        View view = null;
        Iterator<CachedView> iterator = entries.iterator();
        for (; iterator.hasNext(); ) {
            CachedView entry = iterator.next();
            if (entry.position == position) {
                view = entry.view;
                return view;
            }
        }
        // With a capacity of 0 the list stays empty, the search below finds nothing, and null is
        // returned.
        if (entries.size() < capacity) {

            CachedView cachedview;
            view = flow.adapter.getCoverView(position, null, flow);
            view.measure(flow.widthMeasureSpec, flow.heightMeasureSpec);
            view.layout(flow.boundsView.getLeft(), flow.boundsView.getTop(), flow.boundsView.getRight(), flow.boundsView.getBottom());
            view.setDrawingCacheBackgroundColor(0);
            view.setDrawingCacheQuality(0x100000);
            view.buildDrawingCache();

            cachedview = new CachedView(flow, view, position);
            entries.add(cachedview);
        } else {
            // reuse the entry whose position lies furthest from the current one
            CachedView oldest = null;
            Iterator<CachedView> iterator1 = entries.iterator();
            // Only a strictly larger distance replaces the candidate, so on a tie the earlier
            // entry in the list is reused. Example: with current 5 and cached positions 2, 8 and
            // 9, the distances are 3, 3 and 4, so the entry for 9 is reused.
            do {
                if (!iterator1.hasNext())
                    break;
                CachedView entry = iterator1.next();
                if (oldest == null)
                    oldest = entry;
                else if (Math.abs(oldest.position - current) < Math.abs(entry.position - current))
                    oldest = entry;
            } while (true);
            if (oldest == null)
                view = null;
            else {
                // The old view's drawing cache is released before the entry takes the new view;
                // the old view is not passed to the adapter as a convertView.
                oldest.view.destroyDrawingCache();
                view = flow.adapter.getCoverView(position, null, flow);
                oldest.view = view;
                view.measure(flow.widthMeasureSpec, flow.heightMeasureSpec);
                view.layout(flow.boundsView.getLeft(), flow.boundsView.getTop(), flow.boundsView.getRight(), flow.boundsView.getBottom());
                view.setDrawingCacheBackgroundColor(0);
                view.setDrawingCacheQuality(0x100000);
                view.buildDrawingCache();

                oldest.position = position;
            }
        }
        return view;
    }
}
