/*
 * Orders ProductGroup objects by name with the collator from TimeFormatter, so loadNewspaperNames
 * lists newspapers by collation rules rather than raw character codes.
 */
package com.obnomex.mol.fragments;

import com.obnomex.p4p.billing.ProductGroup;
import com.obnomex.util.TimeFormatter;

import java.text.Collator;
import java.util.Comparator;

final class NewspaperComparator implements Comparator {

    final SearchFragment fragment;

    Collator collator;

    NewspaperComparator(SearchFragment fragment) {
        this.fragment = fragment;
        collator = TimeFormatter.getCollator();
    }

    @Override
    public final int compare(Object o1, Object o2) {
        // Any element that is not a ProductGroup throws ClassCastException here.
        ProductGroup g1 = (ProductGroup)o1;
        ProductGroup g2 = (ProductGroup)o2;
        return collator.compare(g1.getName(), g2.getName());
    }
}
