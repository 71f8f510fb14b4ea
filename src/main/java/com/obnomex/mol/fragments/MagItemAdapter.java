/*
 * List adapter over the issues of one IssueStack. It creates a MagItemViewHolder for each inflated
 * row and rebinds that holder to the issue at each position. It reads the stack's list directly,
 * and item ids are plain positions.
 */
package com.obnomex.mol.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obnomex.p4p.billing.MergedIssue;
import com.newscope.epaper.waz.R;

import java.util.List;

final class MagItemAdapter extends BaseAdapter
{
	final LibraryFragment fragment;
	public MagItemAdapter(LibraryFragment fragment, IssueStack mag)
	{
		super();
		this.fragment = fragment;
		this.issues = mag.issues;
	}
	
	private List<MergedIssue> issues;
	private View cachedView;
	@Override
	public int getCount() { return issues.size(); }
	@Override
	public Object getItem(int position) { return issues.get(position); }
	@Override
	public long getItemId(int position) { return position; }
		
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{		
    	// Reused rows keep their holder in the tag, so bind only replaces the content and the
    	// holder's event key.
    	if(convertView == null || convertView == cachedView)
    	{
    		convertView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.library_mag_item, parent, false);
    		convertView.setTag(new MagItemViewHolder(fragment, convertView));
    	}
    	MagItemViewHolder h = (MagItemViewHolder) convertView.getTag();    	
    	h.bind(issues.get(position));    	    	
    	return convertView;			
	}				
}
