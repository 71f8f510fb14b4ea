package com.obnomex.p4p.compat;

import android.app.DialogFragment;

/**
 * Base of the P4P dialog fragments: the framework DialogFragment, shown or added through the
 * activity's getFragmentManager().
 */
public class CompatDialogFragment extends DialogFragment {
}
