/*
 * Forwards every received broadcast unchanged to GCMIntentService, by retargeting the same intent
 * at that class and starting it as a service.
 */
package com.obnomex.mol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the push service's broadcasts (a message, a registration id) on to GCMIntentService.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		context.startService(intent.setClass(context, GCMIntentService.class));
	}
}
