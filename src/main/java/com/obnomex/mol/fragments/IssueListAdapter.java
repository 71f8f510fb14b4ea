/*
 * Backs the main-issue ListView. It wraps each ProductGroup in an IssueItem, sorts the items with
 * IssueComparator and shows each label in a TextView row. Selection state lives in
 * ChooseMainIssueFragment: selectIssue and onItemClick both store the chosen IssueItem as the
 * list's tag. onItemClick also sets selectedIssueId and enables the next button, and the
 * fragment's onClick reads both.
 */
package com.obnomex.mol.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnomex.p4p.billing.ProductGroup;
import com.newscope.epaper.waz.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class IssueListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    final ChooseMainIssueFragment f;


    /**
     * Sorted once in the constructor; positions in getView, selectIssue and onItemClick all refer
     * to this sorted order.
     */
    protected List<IssueItem> issues;

    public IssueListAdapter(ChooseMainIssueFragment f, List<ProductGroup> issues) {

        super();
        this.f = f;
        this.issues = new ArrayList<IssueItem>(issues.size());
        for (ProductGroup issue : issues) {
            this.issues.add(new IssueItem(f, issue));
        }

        Collections.sort(this.issues, new IssueComparator(this, f));
    }


    /**
     * Checks the row whose group id matches. With no match nothing changes and the tag keeps its
     * old value; with duplicate ids the last match sets the tag.
     */
    public void selectIssue(int id) {
        for (int i = 0; i < issues.size(); i++) {
            if (id == issues.get(i).issue.getId()) {
                f.issueList.setSelection(i);
                f.issueList.setItemChecked(i, true);
                f.issueList.setTag(issues.get(i));
            }
        }
    }


    @Override
    public int getCount() {
        return issues.size();
    }

    @Override
    public Object getItem(int position) {
        return issues.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View ret = convertView;

        if (ret == null) {
            LayoutInflater inflater = LayoutInflater.from(f.getActivity());
            ret = inflater.inflate(R.layout.choose_main_issue_item, parent, false);
        }

        // The inflated root is cast directly, so choose_main_issue_item must consist of a single
        // TextView.
        TextView t = (TextView) ret;
        t.setText(issues.get(position).label, TextView.BufferType.SPANNABLE);
        // The tag lets onItemClick read the item from the clicked view instead of the position.
        t.setTag(issues.get(position));

        return ret;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        IssueItem info = (IssueItem) view.getTag();

        //select as main issue
        f.selectedIssueId = info.issue.getId();

        f.issueList.setTag(info);
        f.nextButton.setEnabled(true);
    }
}
