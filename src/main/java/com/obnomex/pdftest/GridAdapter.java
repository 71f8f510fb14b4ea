/*
 * Adapter that fills the page grid with merged issues. Each item view carries an IssueViewHolder
 * bound to the issue at that position. Position 0 has one view that the adapter creates once and
 * keeps, and that view is never reused for any other position.
 */
package com.obnomex.pdftest;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obnomex.p4p.billing.MergedIssue;
import com.obnomex.resources.Layouts;

import java.util.List;

final class GridAdapter extends BaseAdapter {

	final PageGridFragment fragment;
	private List<MergedIssue> items;

	private View placeholderView;

	public GridAdapter(PageGridFragment fragment, List items) {
		this.fragment = fragment;
		this.items = items;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		// Position 0 ignores convertView and always returns placeholderView, so the first cell
		// keeps the same view and holder on every redraw.
		if (position == 0) {
			if (placeholderView == null) {
				placeholderView = LayoutInflater.from(this.fragment.getActivity()).inflate(Layouts.grid_item, parent, false);
				IssueViewHolder holder = new IssueViewHolder(this.fragment, placeholderView);
				placeholderView.setTag(holder);
			}
			((IssueViewHolder) placeholderView.getTag()).bind(items.get(position));
			view = placeholderView;
		}
		else {
			// A recycled view that is the placeholder is not reused for this position, because
			// that would also move position 0's cell.
			if (view == null || view == placeholderView) {
				view = LayoutInflater.from(this.fragment.getActivity()).inflate(Layouts.grid_item, parent, false);
				IssueViewHolder holder = new IssueViewHolder(this.fragment, view);
				view.setTag(holder);
			}
			((IssueViewHolder) view.getTag()).bind(items.get(position));
		}

		return view;
	}

	@Override
	public final int getCount() {
		return items.size();
	}

	@Override
	public final Object getItem(int position) {
		// The grid's click handlers read the issue from the view's holder tag, not from this
		// method.
		return null;
	}

	@Override
	public final long getItemId(int position) {
		// The position doubles as the item id.
		return position;
	}
}
