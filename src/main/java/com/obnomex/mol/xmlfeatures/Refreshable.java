/*
 * Declares a single no-argument refresh callback for implementers.
 */
package com.obnomex.mol.xmlfeatures;

public interface Refreshable {
    void refresh();
}
