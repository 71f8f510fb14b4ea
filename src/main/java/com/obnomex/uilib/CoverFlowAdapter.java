package com.obnomex.uilib;

import android.view.View;

/**
 * Supplies the cover flow's views; getView takes no position, so each call yields a fresh view.
 */
public abstract class CoverFlowAdapter
{

    public abstract View getView();
    public abstract int getCount();

}
