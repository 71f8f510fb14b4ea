/*
 * Runnable that, when built with visible set, records an app launch and, if the current fragment
 * is the kiosk page, scrolls it to the selected cover; otherwise it does nothing.
 */
package com.obnomex.mol;

import com.obnomex.mol.fragments.KioskFragment;
import com.obnomex.uilib.AppVersionTracker;

final class RefreshRunnable implements Runnable {

    final MainActivity activity;
    final boolean visible;

    RefreshRunnable (MainActivity activity, boolean visible) {
        this.activity = activity;
        this.visible = visible;
    }

    @Override
    public final void run() {
        if (visible) {
            AppVersionTracker.trackLaunch(activity);

            MolBaseFragment f = activity.getCurrentFragment();

            // The page type check guards the cast to KioskFragment.
            if ((f != null) && (f.getPageType() == PageType.KIOSK)) {
                KioskFragment kiosk = (KioskFragment) f;
                kiosk.scrollToSelectedCover();
            }
        }
    }

}
