/*
 * List adapter for the library's stacks. It inflates library_stack_item rows, stores a
 * StackViewHolder in each row's tag and rebinds it per position. It keeps the given raw-typed list
 * instance and reads its elements as IssueStack, so changes to that list appear after
 * notifyDataSetChanged.
 */
package com.obnomex.mol.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.newscope.epaper.waz.R;

import java.util.List;

final class StackAdapter extends BaseAdapter
{
	final LibraryFragment fragment;
	private List<IssueStack> stacks;
	public StackAdapter(LibraryFragment fragment, List stacks)
	{
		super();
		this.fragment = fragment;
		this.stacks = stacks;
	}
	
	@Override
	public int getCount() { return stacks.size(); }
	@Override
	public Object getItem(int position) { return stacks.get(position); }
	@Override
	public long getItemId(int position) { return position; }
		
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{		
    	// Recycled rows reuse their holder, and StackViewHolder.bind switches it between the
    	// single-issue and multi-issue layouts.
    	if(convertView == null)
    	{
    		convertView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.library_stack_item, parent, false);
    		convertView.setTag(new StackViewHolder(fragment, convertView));
    	}
    	StackViewHolder h = (StackViewHolder) convertView.getTag();    	
    	h.bind(stacks.get(position));    	    	
    	return convertView;			
	}
}
