/*
 * Dialog button handler that opens the privacy page of the main activity's menu, chosen by its
 * menu button id.
 */
package com.obnomex.mol;

import android.content.DialogInterface;

import com.newscope.epaper.waz.R;

final class PrivacyMenuClickListener implements DialogInterface.OnClickListener {

    final MainActivity activity;

    PrivacyMenuClickListener (MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.openMenuPage(R.id.menuPrivacyBtn);
    }

}
