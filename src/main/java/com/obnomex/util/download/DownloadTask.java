/*
 * The contract a download implementation offers to DownloadItem and DownloadManager. It covers
 * completion and progress listeners and a report, a post-processing step, start and abort, and
 * access to the progress and the item.
 */
package com.obnomex.util.download;

import com.obnomex.pdf.SplitZipExtractor;

/**
 * A running or pending download of one {@link DownloadItem}. Progress is out of 1000.
 */
public interface DownloadTask {

	void addCompletionListener(CompletionListener cl);

	/** Adds a weakly held progress listener. */
	void addListener(ProgressListener pl);

	void setProgressListener(ProgressListener pl);

	/** Keeps the download report, which is told of the completion like a completion listener. */
	void setReport(CompletionListener report);

	/** Run on the worker thread after the item was downloaded and unpacked. */
	void setPostProcessor(SplitZipExtractor postProcessor);

	boolean start();

	/** Stops the download and resets the item's status, unless unpacking has begun. */
	void abort();

	int getProgress();

	DownloadItem getItem();
}
