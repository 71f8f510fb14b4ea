/*
 * Base fragment for one page slot in a pager. It holds the slot's FragmentPage and index and
 * offers hooks that are no-ops here and overridden by subclasses.
 */
package com.obnomex.pdf.engine;

import android.app.Activity;
import android.support.v4.app.Fragment;

import java.util.List;

public class PageFragment extends Fragment
{
    protected FragmentPage page;
    protected int pageIndex;
    
    public PageFragment() {
        // -2 marks an index that has not been set.
        this.pageIndex = -2;
        this.setRetainInstance(false);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    // Returns -1 when the page is still found at this fragment's index, otherwise -2
    public final int indexOfPage(final List<FragmentPage> list) {
        int n = -2;
        if (this.page != null) {
            int index = -2;
            for (int i = 0; i < list.size(); ++i) {
                if (list.get(i) == this.page) {
                    index = i;
                    break;
                }
            }
            // Because -2 is also the not-found marker, a fragment whose pageIndex is still -2
            // never gets -1.
            if (index == this.pageIndex && index != -2) {
                n = -1;
            }
            return n;
        }
        return n;
    }
    
    public boolean isReady() {
        return false;
    }
    
    public void invalidateDelayed(final int n) {
    }
    
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
    }
    
    public void updateFrom(final PageFragment pageFragment) {
    }
    
    @Override
    public final void onPause() {
        super.onPause();
    }
    
    public final FragmentPage getPage() {
        return this.page;
    }
    
    public void onPageHidden(final PageFragment pageFragment) {
    }
    
    @Override
    public String toString() {
        return "Fragment: " + this.page;
    }
}
