/*
 * Passes the position chosen in the action bar's list navigation to LibraryFragment.selectTab and
 * always reports it as handled.
 */
package com.obnomex.mol.fragments;

import android.app.ActionBar;

final class LibraryNavigationListener implements ActionBar.OnNavigationListener {

    final LibraryFragment library;

    LibraryNavigationListener(LibraryFragment lib) {
        this.library = lib;
    }

    @Override
    public final boolean onNavigationItemSelected(int position, long id) {
        library.selectTab(position);
        return true;
    }
}
