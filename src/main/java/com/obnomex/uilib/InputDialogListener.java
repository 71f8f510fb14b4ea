/*
 * Listener for an input dialog. The positive button reads the text of input when input is set. The
 * negative button goes through onCancel, so cancelling and declining share one handler. Other
 * buttons are ignored.
 */
package com.obnomex.uilib;

import android.content.DialogInterface;
import android.widget.EditText;

public final class InputDialogListener implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {
    private EditText input;

    @Override
    public final void onCancel(final DialogInterface dialog) {
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                if (input != null) {
                    input.getText().toString();
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                onCancel(dialog);
                break;
        }
    }
}
