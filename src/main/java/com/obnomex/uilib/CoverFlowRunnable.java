/*
 * Runnable that keeps a reference to a cover flow and a float value given at construction.
 */
package com.obnomex.uilib;

final class CoverFlowRunnable implements Runnable {
    final QueCoverFlow flow;
    private float value;

    public CoverFlowRunnable(QueCoverFlow coverFlow, float f) {
        flow = coverFlow;
        value = f;
    }

    @Override
    public final void run() {
    }
}
