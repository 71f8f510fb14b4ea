/*
 * Counts started app components through broadcasts the app sends to itself, and re-arms a start
 * hook after a period with none active. install must run first: it stores the application context
 * that the constructor uses to register the single receiver. On the first start after being
 * re-armed, onReceive restarts cloud sync when a network error was flagged and sync is
 * initialized.
 */
package com.obnomex.p4p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.obnomex.p4p.cloud.CloudSync;

public class GlobalAppMonitor extends BroadcastReceiver {
	private static final String TAG = GlobalAppMonitor.class.getSimpleName();
	private static GlobalAppMonitor instance;
	private static Context appContext;
	public static int checkIntervalMs = 10000;
	boolean pendingStart = true;
	
	/**
	 * Registration uses the action built from the package name, matching the action that
	 * createActionIntent sends.
	 */
	protected GlobalAppMonitor() {
		// From API 33 a receiver of the app's own broadcasts must be registered as not exported.
		if (Build.VERSION.SDK_INT >= 33) {
			appContext.registerReceiver( this, new IntentFilter(getReceiverAction(appContext)), Context.RECEIVER_NOT_EXPORTED );
		} else {
			appContext.registerReceiver( this, new IntentFilter(getReceiverAction(appContext)) );
		}
	}
	
	public static void install(Context c) {
		if( appContext == null ) {
			appContext = c.getApplicationContext();
		}
		
		if( instance == null ) {
			instance = new GlobalAppMonitor();
			
		}
	}
	
	int activeCmpCount = 0;
	
	public static boolean isAnyComponentActive() {
		return instance != null && instance.activeCmpCount > 0;
	}
	
	public static void notifyComponentStart(Context c) {
		Intent i = createActionIntent(c);
		i.putExtra("componentStart", true);
		c.sendBroadcast( i );
	}
	
	public static void notifyComponentStop(Context c) {
		Intent i = createActionIntent(c);
		i.putExtra("componentStop", true);		
		c.sendBroadcast( i );
	}
	
	private static String getReceiverAction(Context c) {
		return c.getPackageName() + ".GlobalAppMonitor";
	}
	
	private static Intent createActionIntent(Context c) {
		Intent i = new Intent( getReceiverAction(c) );
		// Limiting the intent to this package keeps the broadcast inside the app.
		i.setPackage( c.getPackageName() );		
		
		return i;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		try {
			if( intent.getBooleanExtra("componentStart", false) == true ) {
				activeCmpCount++;
			
				// Example: a start makes the count 1 and clears pendingStart; a stop drops it to
				// 0; if no start arrives within checkIntervalMs, the monitor thread sets
				// pendingStart again, so the next start runs this block.
				if( pendingStart && activeCmpCount > 0 ) {
					pendingStart = false;
					
					App.getInstance();
					if( AppConfig.networkError && CloudSync.isInitialized() ) {
						CloudSync.getInstance().restartSync();
					}
					
				}
			} else if( intent.getBooleanExtra("componentStop", false) == true ) {
				activeCmpCount--;
			}
		} catch(Throwable e) {
			
		}
		
		Log.i(TAG, "activeCmpCount: " + activeCmpCount);
		// Each broadcast that leaves the count at zero or below starts a new monitor thread.
		if( activeCmpCount <= 0 ) {
			new MonitorThread().start();
		}
	}
	
	private class MonitorThread extends Thread {
		
		@Override
		public void run() {
			try {
				Thread.sleep( checkIntervalMs );
				if( activeCmpCount <= 0 ) {
					Log.i(TAG, "+++++++++++++++++++++++++++++++++MEM CHECK");
					pendingStart = true;
				}
			} catch(Throwable e) {
				
			}
		}
	}
}
