/*
 * Orders issues by name using TimeFormatter's collator, so the order follows its locale rules, not
 * raw character codes.
 */
package com.obnomex.p4p.billing;

import java.text.Collator;
import java.util.Comparator;

import com.obnomex.util.TimeFormatter;

final class TitleComparator implements Comparator {
    Collator collator = TimeFormatter.getCollator();

    @Override
    public final int compare(Object a, Object b) {
        Issue d1 = (Issue) a;
        Issue d2 = (Issue) b;
        return collator.compare(d1.getName(), d2.getName());
    }
}
