/*
 * A single callback that receives the finished task, through which the item can be reached.
 */
package com.obnomex.util.download;

/**
 * Told once when a download task has finished downloading and unpacking its item.
 */
public interface CompletionListener {

	void onDownloadComplete(DownloadTask task);
}
