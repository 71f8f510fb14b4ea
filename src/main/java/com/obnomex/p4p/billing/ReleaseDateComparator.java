/*
 * Orders issues newest release date first by comparing the second date with the first.
 */
package com.obnomex.p4p.billing;

import java.util.Comparator;

final class ReleaseDateComparator implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        Issue d1 = (Issue) a;
        Issue d2 = (Issue) b;
        return d2.getReleaseDate().compareTo(d1.getReleaseDate());
    }
}
