/*
 * Finishes start-up off the calling thread: it applies App's current state to storage, signals
 * that storage is ready, and then restores purchases, in that order.
 */
package com.obnomex.p4p;

final class PostInitThread2 extends Thread {
    final AppInitTask owner;

    PostInitThread2(AppInitTask task) {
        super();
        owner = task;
    }

    @Override
    public final void run() {
        App.getInstance().getStorage().applyState(App.getInstance().getState());
        App.getInstance().onStorageReady(App.getInstance().getStorage());
        App.getInstance().restorePurchases();
    }
}
