/*
 * Dialog button handler that records tracking consent as granted through Tracker, passing true for
 * both flags, and then shows a thank-you alert.
 */
package com.obnomex.mol;

import android.content.DialogInterface;

import com.newscope.epaper.waz.R;

final class PrivacyAcceptListener implements DialogInterface.OnClickListener {

    final MainActivity activity;

    PrivacyAcceptListener (MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Tracker.setTrackingConsent(activity, true, true);

        activity.showAlert(R.string.settPrivacyGaThanksPopupTitle, R.string.settPrivacyGaThanksPopupMsg, R.string.settPrivacyGaThanksPopupBtn, null);
    }

}
