/*
 * Orders issues by their product group's name using TimeFormatter's collator; getCatalog may look
 * the group up by id on first use.
 */
package com.obnomex.p4p.billing;

import java.text.Collator;
import java.util.Comparator;

import com.obnomex.util.TimeFormatter;

final class ProductTitleComparator implements Comparator {
    Collator collator = TimeFormatter.getCollator();

    @Override
    public final int compare(Object a, Object b) {
        Issue d1 = (Issue) a;
        Issue d2 = (Issue) b;
        return collator.compare(d1.getCatalog().getName(), d2.getCatalog().getName());
    }
}
