/*
 * Dialog button listener for the main activity whose click handler performs no action of its own.
 */
package com.obnomex.mol;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {

    final MainActivity activity;

    DismissClickListener (MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) { }

}
