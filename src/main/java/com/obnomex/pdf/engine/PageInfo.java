/*
 * Immutable holder of one page's bounds rectangle, returned exactly as it was given.
 */
package com.obnomex.pdf.engine;

import android.graphics.Rect;

/**
 * One page of a split issue's page map: its bounds in PDF points.
 */
public final class PageInfo
{
    private final Rect bounds;

    public PageInfo(final Rect bounds) {
        this.bounds = bounds;
    }

    public final Rect getBounds() {
        return this.bounds;
    }
}
