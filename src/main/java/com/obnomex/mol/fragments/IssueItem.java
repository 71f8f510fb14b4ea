/*
 * Pairs a product group with its list label. The label is the first app issue's name, followed by
 * this group's name in bold unless the group is that app issue itself.
 */
package com.obnomex.mol.fragments;

import android.text.Html;
import android.text.Spanned;

import com.obnomex.mol.MOLApp;
import com.obnomex.p4p.billing.ProductGroup;

final class IssueItem {
    final ChooseMainIssueFragment f;
    Spanned label;
    ProductGroup issue;

    public IssueItem(ChooseMainIssueFragment f, ProductGroup issue) {

        this.f = f;
        this.issue = issue;

        MOLApp app = MOLApp.getInstance();

        ProductGroup group = issue;
        ProductGroup app_group = app.getFirstAppIssue();
        String first_name = app_group.getName();

        StringBuilder sb = new StringBuilder();
        sb.append(first_name);
        // Example: app group "A" with id 1 and group "B" with id 2 give "A + <b>B</b>", shown bold
        // through Html.fromHtml; the app group itself shows only "A".
        if (group.getId() != app_group.getId()) {
            sb.append(" + <b>").append(group.getName()).append("</b>");
        }
        label = Html.fromHtml(sb.toString());
    }


}
