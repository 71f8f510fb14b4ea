package com.obnomex.p4p.compat;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the PDF reader screens: the support library's FragmentActivity, whose support fragment
 * manager hosts the reader's page fragments.
 */
public class P4PPdfReaderBaseActivityBase extends FragmentActivity {
}
