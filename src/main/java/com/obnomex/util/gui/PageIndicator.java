/*
 * Fills a container with one adapter-made indicator view per page and marks the selected page by
 * disabling its indicator and enabling the rest. Clicking an indicator looks up its child index,
 * maps it to a page and selects that page, notifying the adapter. When reversed is set, page p is
 * drawn by child count-1-p, so in a 5-page set page 0 marks the last child.
 */
package com.obnomex.util.gui;

import android.view.View;
import android.view.ViewGroup;

public  final class PageIndicator implements View.OnClickListener
{
	
	/** container holding the indicator views **/
	private ViewGroup container;
	
	private PageIndicatorAdapter adapter;	
	
	/** if TRUE the indicators are highlighted in reversed order **/
	private boolean reversed = false;	
	
	private int selected;
	
	private int count;
	
	public PageIndicator(ViewGroup cont, PageIndicatorAdapter a, int nPages){
		this(cont, a, nPages, false);
	}
	
	public PageIndicator(ViewGroup cont, PageIndicatorAdapter a, int nPages, 
						 boolean reversedFlushOrder){
		container = cont;
		adapter = a;
		reversed = reversedFlushOrder;
		selected = 0;
		count = nPages;
		container.removeAllViews();
		int idx = reversed ? count-1-selected : selected;
		for(int i=0; i<nPages; i++){
			
			View v = adapter.createIndicatorView();
			// Null views are skipped, so the container can hold fewer children than pages and
			// child indexes can fall behind i.
			if(v!=null){
				v.setOnClickListener(this);
				container.addView(v);
				if(i==idx){
					v.setEnabled(false);
				} else {
					v.setEnabled(true);
				}
			} 	
		}
	}
	
	/** select the given page and optionally notify the adapter... **/
	public final synchronized void select(int page, boolean notify){
		this.selected = page;
		// Example: with count 4, reversed, page 1 gives idx 2, so the third child is disabled.
		int idx = reversed ? count-1-selected : selected;
		for(int i=0; i<container.getChildCount(); i++){
			if(i==idx){
				container.getChildAt(i).setEnabled(false);
			} else {
				container.getChildAt(i).setEnabled(true);
			}
		}
		if(notify){
			adapter.onPageSelected(selected);
		}
	}
	
	@Override
	public final void onClick(View v) {
		for(int i=0; i<container.getChildCount(); i++){
			if(container.getChildAt(i)==v){
				if(reversed){
					// This inverts the mapping in select. Clicking child 1 of 4 picks page 2, and
					// select maps it back to idx 1, which disables the clicked child.
					select(count-1-i, true);
				} else {
					select(i, true);
				}				
				break;
			}
		}
	}
}
