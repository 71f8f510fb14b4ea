/*
 * Runnable that carries a cover flow together with a target position and a smooth-scroll flag
 * given at construction.
 */
package com.obnomex.uilib;

final class CoverFlowSelectRunnable implements Runnable {
    final QueCoverFlow flow;
    private int position;
    private boolean smooth;

    public CoverFlowSelectRunnable(QueCoverFlow coverFlow, int i, boolean flag) {
        flow = coverFlow;
        position = i;
        smooth = flag;
    }

    @Override
    public final void run() {
    }
}
