/*
 * Background task that reports an abo flag as on or off for the app's first issue group by passing
 * a key and that group's id to LicenseCheck.sendReport. ExtAbo runs it with true after a new login
 * and with false on unregister. Errors are only printed.
 */
package com.obnomex.mol;

import android.os.AsyncTask;

import com.obnomex.p4p.billing.LicenseCheck;
import com.obnomex.p4p.billing.ProductGroup;

final class SyncAboTask extends AsyncTask {

    final ExtAbo owner;

    SyncAboTask (ExtAbo owner) {
        super();
        this.owner = owner;
    }

    private static Boolean updateAboFlags(Boolean... activate) {
        try {
            boolean act = activate[0];

            ProductGroup prodGroup = MOLApp.getInstance().getFirstAppIssue();
            // For app group name G and product group name P, the key is MOL_G_P_Abo.
            String key = String.format("MOL_%1$s_%2$s_Abo", MOLApp.getInstance().getAppGroupName(), prodGroup.getName());
            LicenseCheck.sendReport(new int[] { prodGroup.getId() }, key, act);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return false;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return updateAboFlags((Boolean[]) params);
    }

    @Override
    protected void onPostExecute(Object result) { }

}
