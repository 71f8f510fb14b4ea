/*
 * Two callbacks that a download task calls. Each one gets the task, so one listener can follow
 * several tasks.
 */
package com.obnomex.util.download;

/**
 * Follows a download task on the main thread: progress on a 0..max scale, and its failure.
 */
public interface ProgressListener {

	void onProgress(DownloadTask task, int value, int max);

	void onFailed(DownloadTask task);
}
