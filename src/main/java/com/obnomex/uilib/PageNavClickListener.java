/*
 * Moves the dialog one message back or forward, sets currentMessage to the message there and calls
 * refreshPage. A step that would leave 0 to size - 1 is ignored. Example: with three messages,
 * next at index 2 does nothing.
 */
package com.obnomex.uilib;

import android.view.View;

final class PageNavClickListener implements View.OnClickListener {
    final InappMessageDialog dialog;

    PageNavClickListener(InappMessageDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final View v) {
        // Both buttons share this listener and are told apart by identity; the fields are null
        // with a single message, so no click matches then.
        if (v == this.dialog.prevButton) {
            if ((this.dialog.pendingMessages != null)
                    && (this.dialog.pageIndex - 1 >= 0)
                    && (this.dialog.pageIndex - 1 < this.dialog.pendingMessages.size())) {
                this.dialog.currentMessage = this.dialog.pendingMessages.get(--this.dialog.pageIndex);
                this.dialog.refreshPage();
            }
        } else if (v == this.dialog.nextButton) {
            if ((this.dialog.pendingMessages != null)
                    && (this.dialog.pageIndex + 1 >= 0)
                    && (this.dialog.pageIndex + 1 < this.dialog.pendingMessages.size())) {
                this.dialog.currentMessage = this.dialog.pendingMessages.get(++this.dialog.pageIndex);
                this.dialog.refreshPage();
            }
        }
    }
}
