/*
 * Runnable that asks the main activity's panel to refresh its menu state when run.
 */
package com.obnomex.mol;

final class PanelRefreshRunnable implements Runnable {

    final MainActivity activity;

    PanelRefreshRunnable (MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.panel.refreshMenuState();
    }

}
