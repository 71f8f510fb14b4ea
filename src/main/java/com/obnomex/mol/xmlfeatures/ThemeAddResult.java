/*
 * Outcome of an add request: whether it succeeded, or whether it failed because the phrase already
 * has a folder.
 */
package com.obnomex.mol.xmlfeatures;

final class ThemeAddResult {

    public boolean success;
    public boolean alreadyExists;

    ThemeAddResult() {

    }
}
