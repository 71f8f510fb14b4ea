/*
 * Pairs a prepared cover view with the flow it belongs to and the position it shows. view and
 * position are not final, so the holder can be reused for another position.
 */
package com.obnomex.uilib;

import android.view.View;

/**
 * A prepared cover view of {@link CoverFlowViewCache} and the position it shows.
 */
final class CachedView {
    final QueCoverFlow flow;
    View view;
    int position;

    CachedView(QueCoverFlow flow, View view, int position) {
        this.flow = flow;
        this.view = view;
        this.position = position;
    }
}
