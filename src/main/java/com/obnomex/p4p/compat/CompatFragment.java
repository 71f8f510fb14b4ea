package com.obnomex.p4p.compat;

import android.app.Fragment;

/**
 * Base of the P4P fragments: the framework Fragment, added through the activity's
 * getFragmentManager().
 */
public class CompatFragment extends Fragment {
}
