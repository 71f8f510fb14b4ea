/*
 * Groups issues into one library stack and orders them for display. The constructor seeds the list
 * with a single issue. regroup takes supplements out, sorts the rest by title, puts the currently
 * selected group first and the main issue after it, and re-inserts each supplement group right
 * after the title whose name matches its base name. The year, month, release time and order key
 * reported to the list all come from the first issue, so they depend on that order, and on an
 * empty list they throw IndexOutOfBoundsException.
 */
package com.obnomex.mol.fragments;

import com.obnomex.mol.MOLApp;
import com.obnomex.p4p.App;
import com.obnomex.p4p.billing.Issue;
import com.obnomex.p4p.billing.MergedIssue;
import com.obnomex.util.list.ListItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;

final class IssueStack implements ListItem
{		
	final LibraryFragment fragment;
	public IssueStack(LibraryFragment fragment, MergedIssue issue)
	{		
		super();
		this.fragment = fragment;
		issues = new ArrayList<MergedIssue>();
		downloading = false;
		issues.add(issue);
	}	
	
	public final MergedIssue getFirstIssue()
	{
		if(issues.size() > 0) { return issues.get(0); }
		return null;
	}
	
	public final void regroup()
	{						
		downloading = false;
		Hashtable<String, ArrayList<MergedIssue>> supplements = new Hashtable<String, ArrayList<MergedIssue>>();
						
		// Iterator.remove lets supplements be taken out while walking the list. Issues that are
		// not supplements stay in place.
		for(Iterator<MergedIssue> iter = issues.iterator(); iter.hasNext();)
		{
			MergedIssue issue = iter.next();
			if(MOLApp.getInstance().isSupplement(issue.getCatalog()))
			{
				String baseName = MOLApp.getInstance().getIssueBaseName(issue.getCatalog());
				ArrayList<MergedIssue> group = supplements.get(baseName);
				if(group == null)
				{
					group = new ArrayList<MergedIssue>();
					supplements.put(baseName, group);
				}										
				group.add(issue);
				iter.remove();
			}
		}		
				
		// Only the remaining main titles are sorted here. The two steps below then override this
		// order for the selected group and the main issue.
		Collections.sort(issues, Issue.titleComparator);
				
		//Der Ausgewählte Titel soll immer der erste sein
		boolean frontWasNS = false;
		int currentNS = App.getInstance().getState().getDocument().getGroupId();
		
		for(int i = 0; i < issues.size(); i++)
		{
			if(issues.get(i).getGroupId() == currentNS)
			{
				MergedIssue front = issues.remove(i);
				issues.add(0, front);
				frontWasNS = true;				
				break;
			}
		}
		
		//Den MainIssue als zweiten, wenn er nicht der ausgewählte ist.
		int mainId = MOLApp.getInstance().getMainIssue().getId();
		// When the main issue is also the selected one, it already sits first, so this step is
		// skipped. Otherwise it goes to index 1 behind a moved selected title, or to index 0 if no
		// title matched the selected group.
		if(mainId != currentNS)
		{
			for(int i = 0; i < issues.size(); i++)
			{
				if(issues.get(i).getGroupId() == mainId)
				{
					MergedIssue front = issues.remove(i);							
					issues.add(frontWasNS == false ? 0 : 1, front);					
					break;
				}
			}
		}
		
		ArrayList<MergedIssue> sorted = new ArrayList<MergedIssue>();
		// Example: ordered titles A and B, with supplements keyed under B's name, give A, B, then
		// B's supplements. Groups whose base name matches no title are appended at the end, in
		// Hashtable iteration order.
		for(int i = 0; i < issues.size(); i++)
		{
			sorted.add(issues.get(i));
			if(supplements.containsKey(issues.get(i).getName()) == true) 
			{
				ArrayList<MergedIssue> list = supplements.remove(issues.get(i).getName());
				if(list != null && list.size() > 0)
				{
					sorted.addAll(list);
				}
			}
		}
		if(supplements.isEmpty() == false)
		{
			for(ArrayList<MergedIssue> lost : supplements.values())
			{
				if(lost.size() > 0) { sorted.addAll(lost); }
			}
		}
		issues = sorted;
		
		updateDownloading(); // zum Ausgrauen...
	}	
	
	/**
	 * Sets downloading to true if any issue in the stack reports download state 3. StackViewHolder
	 * reads this flag to decide whether the stack cover overlay shows.
	 */
	public final void updateDownloading()
	{
		downloading = false;
		for(int i = 0; i < issues.size(); i++)
		{
			MergedIssue issue = issues.get(i);
			// state 3: the issue is completely downloaded
			if(App.getInstance().createDownload(issue).getState() == 3)
			{
				downloading = true;
				break;
			}
		}
	}
	
	/**
	 * Release time of the first issue; LibraryFragment groups issues with equal values into one
	 * stack.
	 */
	public final long getTimestamp()
	{
		return issues.get(0).getReleaseTime();
	}

	@Override
	public int getYear() 
	{		
		return issues.get(0).getYear();
	}

	@Override
	public int getMonth() 
	{
		return issues.get(0).getMonth();
	}

	@Override
	public long getReleaseTime() 
	{
		return issues.get(0).getReleaseTime();
	}		

	@Override
	public int getOrderKey() 
	{
		return issues.get(0).getOrderKey();
	}

	/**
	 * Ordered issues of this stack. MagItemAdapter keeps a reference to this list instance, so a
	 * list assigned by a later regroup is not seen by an adapter built earlier.
	 */
	ArrayList<MergedIssue> issues;	
	boolean downloading;
}
