package com.obnomex.mol.fragments;

import com.obnomex.mol.MOLApp;

import java.text.Collator;
import java.util.Comparator;

/**
 * App issues are reported as greater on either side. This is not a consistent order, so the sort
 * result for them depends on the sort algorithm.
 */
final class IssueComparator implements Comparator {
    final IssueListAdapter adapter;
    final ChooseMainIssueFragment f;

    IssueComparator(IssueListAdapter adapter, ChooseMainIssueFragment f) {
        this.adapter = adapter;
        this.f = f;
    }

    @Override
    public int compare(Object o1, Object o2) {
        IssueItem issue1 = (IssueItem) o1;
        IssueItem issue2 = (IssueItem) o2;

        if (MOLApp.getInstance().isAppIssue(issue1.issue)
                || MOLApp.getInstance().isAppIssue(issue2.issue)) {
            return 1;
        }

        // Other groups are sorted by name with the default-locale Collator.
        return Collator.getInstance().compare(issue1.issue.getName(), issue2.issue.getName());

    }
}
