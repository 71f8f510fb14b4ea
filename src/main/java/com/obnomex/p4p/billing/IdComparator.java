/*
 * Orders issues by ascending id, subtracting the second id from the first.
 */
package com.obnomex.p4p.billing;

import java.util.Comparator;

final class IdComparator implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        Issue d1 = (Issue) a;
        Issue d2 = (Issue) b;
        return d1.id - d2.id;
    }
}
