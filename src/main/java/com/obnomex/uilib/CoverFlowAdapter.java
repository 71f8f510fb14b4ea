package com.obnomex.uilib;

import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;

/**
 * Supplies the cover flow's views, one per position, and hears the flow's clicks and selection.
 * A view that left the flow is handed back to getCoverView for reuse.
 */
public abstract class CoverFlowAdapter extends PagerAdapter
{
    QueCoverFlow flow;
    private final SparseArray<View> shown = new SparseArray<View>();
    private final LinkedList<View> recycled = new LinkedList<View>();

    public abstract View getCoverView(int position, View convertView, ViewGroup parent);
    public abstract int getCoverCount();

    /** The selected cover was tapped. */
    protected void onCoverClicked() {}

    /** The cover at index became the selected one. */
    public void onCoverSelected(int index) {}

    /** The flow has shown its covers for the first time. */
    public void onCoversShown() {}

    public final int getSelectedIndex() {
        return flow == null ? 0 : flow.getCurrentItem();
    }

    /** Jumps to the cover and binds it anew. */
    public final void scrollTo(int index) {
        if (flow == null || index < 0 || index >= getCoverCount()) return;
        flow.setCurrentItem(index, false);
        refreshItem(index);
    }

    /** Scrolls smoothly to the cover. */
    public final void selectPage(int index) {
        if (flow == null || index < 0 || index >= getCoverCount()) return;
        flow.setCurrentItem(index, true);
    }

    /** Binds the shown view of the position anew, e.g. after its image or state changed. */
    public final void refreshItem(int position) {
        View v = shown.get(position);
        if (v != null && flow != null) {
            getCoverView(position, v, flow);
            v.invalidate();
        }
    }

    /** Rebuilds all covers, e.g. after the items changed. */
    public final void reload() {
        notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        return getCoverCount();
    }

    @Override
    public final Object instantiateItem(ViewGroup container, final int position) {
        View v = getCoverView(position, recycled.poll(), container);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (flow == null) return;
                if (flow.getCurrentItem() == position) onCoverClicked();
                else flow.setCurrentItem(position, true);
            }
        });
        container.addView(v);
        shown.put(position, v);
        return v;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        View v = (View) object;
        container.removeView(v);
        if (shown.get(position) == v) shown.remove(position);
        recycled.add(v);
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public final int getItemPosition(Object object) {
        // every cover is bound anew on reload
        return POSITION_NONE;
    }

}
