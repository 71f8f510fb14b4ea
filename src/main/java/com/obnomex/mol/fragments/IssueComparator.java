package com.obnomex.mol.fragments;

import com.obnomex.mol.MOLApp;

import java.text.Collator;
import java.util.Comparator;

/**
 * App issues are sorted before all other groups.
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

        boolean app1 = MOLApp.getInstance().isAppIssue(issue1.issue);
        boolean app2 = MOLApp.getInstance().isAppIssue(issue2.issue);
        if (app1 != app2) {
            return app1 ? -1 : 1;
        }

        // Groups of the same kind are sorted by name with the default-locale Collator.
        return Collator.getInstance().compare(issue1.issue.getName(), issue2.issue.getName());

    }
}
