/*
 * Started by applyResult after an online init: applies App's state to storage, then resumes
 * downloads.
 */
package com.obnomex.p4p;

final class PostInitThread extends Thread {

    final AppInitAsyncTask owner;

    PostInitThread(AppInitAsyncTask owner) {
        this.owner = owner;
    }
    

    @Override
    public final void run() {

        App.get().getStorage().applyState(App.get().getState());


        App.get().resumeDownloads();
    }

}
