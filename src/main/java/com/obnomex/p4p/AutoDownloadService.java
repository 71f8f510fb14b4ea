/*
 * Queues background downloads of the latest issue per group. requestLatestPdf starts the service
 * with a group id and a request time. onStartCommand records that time per group, initializes
 * services when no user session exists, and starts background init. onCreate hands the service to
 * Events.post under the three event ids that onEvent handles. A successful online init result
 * starts a DownloadQueueTask, and each finished or failed download removes its issue from
 * docsToDownload, stopping the service once that list is empty.
 */
package com.obnomex.p4p;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseArray;

import com.obnomex.events.EventListener;
import com.obnomex.events.Events;
import com.obnomex.p4p.billing.Issue;
import com.obnomex.paylib.UserSession;
import com.obnomex.util.Logger;
import com.obnomex.util.download.DownloadItem;

import java.util.ArrayList;
import java.util.List;

public class AutoDownloadService extends Service implements EventListener {

	/**
	 * True between onCreate and onDestroy; while false, onEvent ignores every event and returns
	 * false.
	 */
	protected boolean running;

	/**
	 * Latest request time per group id; a newer request for the same group overwrites the older
	 * one.
	 */
	protected SparseArray<Long> requestTimestamps;
	/**
	 * Every change this class makes to the list happens while holding the list's own lock.
	 */
	protected List<Issue> docsToDownload;
	protected int maxRetries = 10;

	public AutoDownloadService() {
	}

	/**
	 * Asks the service to download the latest issue of the group after the next init.
	 */
	public static void requestLatestPdf(Context context, int groupId) {
		Intent intent = new Intent(context, AutoDownloadService.class);
		intent.setAction("com.obnomex.p4p.AutoDownloadService.DownloadLatestPdf");
		intent.putExtra("com.obnomex.p4p.AutoDownloadService.PdfGroupId", groupId);
		// The time must be non-negative, since onStartCommand rejects a missing or negative value.
		intent.putExtra("com.obnomex.p4p.AutoDownloadService.ReqTimestamp", System.currentTimeMillis());
		context.startService(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		//Not used
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = true;

		requestTimestamps = new SparseArray<Long>();
		docsToDownload = new ArrayList<Issue>();
		// register event listeners
		Events.post("evAppInitDone", this);
		Events.post("evZipDirReady", this);
		Events.post("evZipDirDlError", this);
		
		Logger.initialize();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		running = false;
		
		synchronized (docsToDownload) {
			docsToDownload.clear();
		}
		
		Logger.initialize();

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or one without an action carries no request, so nothing is scheduled and
		// the system is told not to restart the service.
		if( intent == null || intent.getAction()==null ) {
			Logger.initialize();
			return START_NOT_STICKY;
		}
		if( intent.getAction().equals( "com.obnomex.p4p.AutoDownloadService.DownloadLatestPdf" ) ) {
			int grp = intent.getIntExtra("com.obnomex.p4p.AutoDownloadService.PdfGroupId", -1);
			long requestTimestamp = intent.getLongExtra("com.obnomex.p4p.AutoDownloadService.ReqTimestamp", -1);
			
			// Missing extras come back as the -1 defaults and fail this check; for example, an
			// intent without a group id yields grp -1.
			if( grp < 0 || requestTimestamp < 0 ) {
				Logger.initialize();
				return START_NOT_STICKY;
			}
			
			synchronized( requestTimestamps ) {
				requestTimestamps.put( grp, requestTimestamp );
			}
			
			// With no user session the services are initialized first. Any failure is swallowed so
			// that startBackgroundInit still runs.
			if( UserSession.getCurrent() == null ) {
				try {
					App.getInstance().initializeServices();
				} catch(Throwable e) {
				}
			}
			
			// START_STICKY asks the system to recreate the service if it is killed after accepting
			// this request.
			App.getInstance().startBackgroundInit(true);
			Logger.initialize();
			return START_STICKY;
		} 
		
		// some unsupported action
		Logger.initialize();
		return START_NOT_STICKY;
	}

	@Override
	public final boolean onEvent(final String eventId, final Object arg) {
		if( running ) {

			Logger.initialize();
			// The arg is cast to InitResult, and only status 1 with an online result starts the
			// queue task.
			if (eventId.equals("evAppInitDone") && arg != null) {
				final InitResult result = (InitResult) arg;
				if (result.getStatus() == 1 && !result.isOffline()) {
					// process the download queue in the background
					@SuppressWarnings("unchecked")
					BaseAsyncTask<Void, Void, Boolean> task = new DownloadQueueTask(AutoDownloadService.this, result);

					// API 10 and below run the task with plain execute; later versions use the
					// app's main executor.
					if (Build.VERSION.SDK_INT <= 10) {
						task.execute((Void[]) null);
					} else {
						task.executeOnExecutor(App.getMainTaskExecutor(), (Void[]) null);
					}
				} else {
					Logger.initialize();
				}
			} else if (eventId.equals("evZipDirReady") && arg != null) {
				try {
					DownloadItem r = (DownloadItem) arg;

					// remove the finished issue from the queue
					synchronized (docsToDownload) {
						// Only the first issue with a matching id is removed, so a duplicate entry
						// stays in the list.
						for (int i = 0; i < docsToDownload.size(); i++) {
							if (docsToDownload.get(i).getIssueId() == r.getIssueId()) {

								docsToDownload.remove(i);
								break;
							}
						}
					}

				} catch (Throwable e) {
					Log.e("AutoDownloadService", "Processing ZIPDIR_READY event FAILED!", e);
				}

				// Once the queue is empty the service stops itself.
				if (docsToDownload.size() == 0) {
					Logger.initialize();
					stopSelf();
				}

			} else if (eventId.equals("evZipDirDlError") && arg != null) {
				try {
					DownloadItem r = (DownloadItem) arg;

					// remove the failed issue from the queue
					synchronized (docsToDownload) {
						// Same removal as for a finished download, so a failed issue is dropped
						// from the queue rather than kept.
						for( int i = 0; i < docsToDownload.size(); i++ ) {
							if( docsToDownload.get(i).getIssueId() == r.getIssueId() ) {

								docsToDownload.remove(i);
								break;
							}
						}
					}
				} catch (Throwable e) {
					Log.e("AutoDownloadService", "Processing ZIPDIR_DOWNLOAD_ERROR event FAILED!", e);
				}

				if (docsToDownload.size() == 0) {
					Logger.initialize();
					stopSelf();
				}
			}
		}
		// Reports whether the service was still running when the event arrived.
		return running;
	}
}
