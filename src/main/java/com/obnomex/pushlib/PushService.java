/*
 * Handles push intents one at a time on the IntentService worker thread. A registration intent
 * passes its id to PushManager. A receive intent may raise a notification and then always calls
 * refreshOnPush. Subclasses supply the default text, the activity to open, the title and whether
 * the app is in front.
 */
package com.obnomex.pushlib;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Receives the push service's intents: a registration id goes to the PushManager, a message is
 * shown as a notification that opens the app (unless the app is in front) and the app may
 * refresh its data.
 */
public abstract class PushService extends IntentService {

	private static final String CHANNEL = "push";
	private static final int NOTIFICATION_ID = 1;

	public PushService() {
		super("PushService");
	}

	/**
	 * @return the text shown for a message without text
	 */
	protected abstract String getDefaultPushMessage();

	/**
	 * @return the activity a notification opens
	 */
	public abstract Class<?> getActivityClass();

	/**
	 * @return the title of a notification
	 */
	public abstract String getTitle(Context context);

	public abstract boolean isAppInForeground();

	/**
	 * Called for each message after the notification.
	 */
	public abstract void refreshOnPush();

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		// Any action other than these two is ignored.
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
			String id = intent.getStringExtra("registration_id");
			if (id != null && PushManager.getInstance() != null) {
				PushManager.getInstance().onRegistered(id);
			}
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
			String message = intent.getStringExtra("message");
			if (message == null || message.length() == 0) {
				message = getDefaultPushMessage();
			}
			// No notification is shown while the app is in front or when push is switched off. If
			// no PushManager has been initialized, messages are shown.
			if (!isAppInForeground() && (PushManager.getInstance() == null || PushManager.getInstance().acceptsMessages())) {
				showNotification(message);
			}
			refreshOnPush();
		}
	}

	private void showNotification(String message) {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Intent open = new Intent(this, getActivityClass());
		open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification.
		// FLAG_IMMUTABLE is added from API 23, where it exists.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= 23) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent content = PendingIntent.getActivity(this, 0, open, flags);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			// From API 26 a notification needs a channel. Calling createNotificationChannel again
			// with an id that already exists does not create a second channel.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL, getTitle(this), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(this, CHANNEL);
		} else {
			builder = new Notification.Builder(this);
		}
		// Falls back to a system icon when the app has no icon set.
		int icon = getApplicationInfo().icon != 0 ? getApplicationInfo().icon : android.R.drawable.stat_notify_sync;
		builder.setSmallIcon(icon).setContentTitle(getTitle(this)).setContentText(message).setContentIntent(content).setAutoCancel(true);
		// The fixed id makes each message replace the previous notification.
		manager.notify(NOTIFICATION_ID, builder.build());
	}
}
