package com.obnomex.p4p.compat;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the P4P screens: the support library's FragmentActivity, so the framework and the
 * support fragment managers are both at hand.
 */
public class P4PActivityBase extends FragmentActivity {
}
