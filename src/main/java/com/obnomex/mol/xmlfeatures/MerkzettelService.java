/*
 * Service that hands its BookmarkServiceStub binder to bound clients and stays sticky while
 * started with the "start" action.
 */
package com.obnomex.mol.xmlfeatures;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class MerkzettelService extends Service {
	
	private final MerkzettellStub binder = new BookmarkServiceStub(this);
	
	public static void startService(Context context) {
		Intent intent = new Intent(context, MerkzettelService.class);
		intent.setAction("start");
		context.startService(intent);
	}
	
	public static void stopService(Context context) {
		Intent intent = new Intent(context, MerkzettelService.class);
		// stopService also sends a start request; only the action differs, and onStartCommand
		// answers it with START_NOT_STICKY.
		intent.setAction("stop");
		context.startService(intent);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		boolean startService = false;
		
		// A null intent or action throws here and is treated like any other action.
		try {
			if (intent.getAction().equals("start")) {
				startService = true;
			}
		}
		catch (Throwable thr) {
			startService = false;
		}
		
		return startService ? START_STICKY : START_NOT_STICKY;
	}

}
