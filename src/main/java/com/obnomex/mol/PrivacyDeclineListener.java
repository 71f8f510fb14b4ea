/*
 * Dialog button handler that records tracking consent as refused through Tracker, with the second
 * flag set to true.
 */
package com.obnomex.mol;

import android.content.DialogInterface;

final class PrivacyDeclineListener implements DialogInterface.OnClickListener {

    final MainActivity activity;

    PrivacyDeclineListener (MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Tracker.setTrackingConsent(activity, false, true);
    }

}
