/*
 * Links the merkzettel service to the PDF activity: on connect it stores the service interface
 * and, when the app marks read content, starts LoadFeaturesTask to load read flags; on disconnect
 * it clears the reference.
 */
package com.obnomex.mol;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.obnomex.mol.xmlfeatures.MerkzettellStub;

final class PdfServiceConnection implements ServiceConnection {

    final PdfActivity activity;

    PdfServiceConnection (PdfActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        activity.merkzettelService = MerkzettellStub.asInterface(service);

        if (MOLApp.getInstance().isMarkReadContent()) new LoadFeaturesTask(activity).execute((Void) null);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.merkzettelService = null;
    }
}
