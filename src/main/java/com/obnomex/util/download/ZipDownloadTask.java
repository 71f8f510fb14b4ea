/*
 * Downloads a zip archive for a DownloadItem on an AsyncTask and unpacks it into the item's target
 * directory, reporting progress on a 0 to 1000 scale. start() decides whether to run, then
 * doInBackground runs downloadFile() and, after a successful extraction, the optional
 * SplitZipExtractor. downloadFile() resumes a partial file with HTTP Range requests, reconnects
 * after stream errors, then extracts the archive and any nested zips it contains. The first 900
 * progress points cover the download and the rest cover extraction. Results are integer codes: 3
 * when extraction finished, 1 when cancelled, and -1, -2 or -3 for general, network or storage
 * failures; onPostExecute turns them into listener callbacks and Events posts.
 */
package com.obnomex.util.download;

import okhttp3.Request;
import okhttp3.Response;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.obnomex.events.Events;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.DeviceSettings;
import com.obnomex.pdf.SplitZipExtractor;
import com.obnomex.util.FileUtil;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.TimeFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@SuppressWarnings({"unchecked"})
public final class ZipDownloadTask extends AsyncTask<Void, Integer, Integer> implements DownloadTask {
    // Log tag shared with the download manager's own messages.
    private static final String TAG = "DlManager";

    // Number of reconnects allowed in a row when a pass moved 128 KB or less; a pass that moved
    // more resets the count.
    private static final int MAX_RETRY_COUNT = 3;
    // Milliseconds (two minutes) a reconnect may spend waiting for a network and for an HTTP
    // status, measured from the start of that reconnect.
    private static final int MAX_RETRY_WAITTIME = 120000;
    // Milliseconds paused between network checks, before each reconnect and after a failed
    // reconnect request.
    private static final int RETRY_TIMEOUT = 2000;

    // Share of the 1000-point progress scale given to the download; extraction fills the remaining
    // 100 points.
    private static final int PROGRESS_DOWNLOAD_STEP = 900;

    // Set by requestCancel() and cleared by abort(), so onCancelled() does its cleanup only for a
    // requested cancel and not a second time after abort().
    private boolean cancelRequested = false;

    // Maps byte counts to the 0 to 1000 scale. While the download is unfinished it returns 900 *
    // bytesProcessed / totalBytes, e.g. 5 MB of 10 MB gives 450. Otherwise it adds extraction
    // progress to 900: fileBased (nested zips present) scales it to 50 points, else 100; e.g. 200
    // of 400 bytes with nested zips gives 900 + 25 = 925. The division is done in long arithmetic
    // before the float assignment, so fractions are dropped.
    private static int computeProgress(long bytesProcessed, long totalBytes, long subBytes, long totalSubBytes, boolean fileBased) {
        float progress = 0;
        if (bytesProcessed < totalBytes) {
            progress = PROGRESS_DOWNLOAD_STEP * bytesProcessed / (long) totalBytes;
        } else {
            progress = (fileBased ? 50 : 100) * subBytes / (long) totalSubBytes + PROGRESS_DOWNLOAD_STEP;
        }
        return (int) progress;
    }

    // Canonicalises both paths so "..", "." and symbolic links are resolved before comparing. The
    // base gets a trailing separator before the prefix test, so a base of /data/t accepts
    // /data/t/a but rejects /data/t2/a and an entry such as "../x" that resolves to /data/x. The
    // base directory itself is allowed. The original, non-canonical File is returned for writing.
    private static File entryDestination(File dest, File baseDir) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String destPath = dest.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!destPath.equals(basePath) && !destPath.startsWith(prefix)) {
            throw new IOException("Zip entry outside of target directory: " + dest.getPath());
        }
        return dest;
    }

    private DownloadManager manager;
    private DownloadItem item;
    private int progress;

    // True when start() must ask the manager for a slot before running, false for a direct start.
    private boolean queued = true;
    // Atomic because abort() reads it from the caller's thread while the background thread sets it
    // when extraction begins.
    private AtomicBoolean extracting = new AtomicBoolean(false);
    // Weak keys, so registering here does not keep a listener alive; the map is locked during both
    // adds and notification.
    private WeakHashMap<ProgressListener, Void> progressListeners = new WeakHashMap<>();
    // Single strongly held listener, called before the weakly held ones.
    private ProgressListener progressListener;
    private WeakHashMap<CompletionListener, Void> completionListeners = new WeakHashMap<>();

    // Initial progress comes from the item scaled to the 900-point download share, so a resumed
    // download does not start from zero.
    ZipDownloadTask(DownloadManager manager, DownloadItem item, boolean queued) {
        this.manager = manager;
        this.item = item;
        this.queued = queued;
        progress = item.getProgressAt(PROGRESS_DOWNLOAD_STEP);
    }

    @Override
    public final void addCompletionListener(CompletionListener cl) {
        // A null listener is ignored, and adding the same listener twice keeps one entry, because
        // it is a map key.
        if (cl != null) {
            synchronized (completionListeners) {
                completionListeners.put(cl, null);
            }
        }
    }

    @Override
    public final synchronized void setProgressListener(ProgressListener pl) {
        progressListener = pl;
    }

    @Override
    public final void addListener(ProgressListener pl) {
        if (pl != null) {
            synchronized (progressListeners) {
                progressListeners.put(pl, null);
            }
        }
    }

    // held here as well, since the completion listeners are weakly held
    private CompletionListener report;

    // Kept in a strong field as well as the weak map, so the report listener survives until the
    // task completes.
    @Override
    public final void setReport(CompletionListener report) {
        this.report = report;
        addCompletionListener(report);
    }

    private SplitZipExtractor postProcessor;

    // Run on the background thread only when downloadFile() returns 3.
    @Override
    public final void setPostProcessor(SplitZipExtractor postProcessor) {
        this.postProcessor = postProcessor;
    }

    @Override
    public final synchronized boolean start() {
        boolean worked = false;
        if (isCancelled()) {
            Events.post(DownloadItem.eventKey(item.getKey()), item);
        } else if (item.getState() == 1) {
            Events.post(DownloadItem.eventKey(item.getKey()), item);
            worked = true;
        } else if (manager.hasNetwork() && DownloadManager.isStorageAvailable()) {
            if (queued) {
                if (DownloadManager.debugEnabled) Log.d(TAG, "Start queued download of " + this.item.getUrl());
                // The manager must grant a slot (return 0) before the task runs; otherwise the
                // item gets status 2 and the task is not executed.
                if (manager.tryStart(this.item) == 0 && getStatus() == Status.PENDING) {
                    item.setStatus(1);
                    // Gingerbread and older use plain execute(); newer releases run on the
                    // manager's shared executor.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                        execute((Void) null);
                    } else {
                        executeOnExecutor(DownloadManager.executor, (Void) null);
                    }
                } else {
                    item.setStatus(2);
                }
            } else {
                if (DownloadManager.debugEnabled)
                    Log.d(TAG, "Start direct download of " + this.item.getUrl());
                // A direct start marks the item active in the manager itself, since it bypasses
                // tryStart().
                if (getStatus() == Status.PENDING) {
                    item.setStatus(1);
                    manager.markActive(item);
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                        execute((Void) null);
                    } else {
                        executeOnExecutor(DownloadManager.executor, (Void) null);
                    }
                } else if (item.getState() != 1) {
                    requestCancel();
                }
            }
            Events.post(DownloadItem.eventKey(item.getKey()), item);
            worked = true;
        }
        return worked;
    }

    @Override
    public final void abort() {
        // Ignored once extraction has begun, so a half-written target directory is not left behind
        // by an abort. Otherwise the item goes back to status 0 and the task is removed from the
        // manager right away rather than in onCancelled().
        if (!extracting.get()) {
            cancelRequested = false;
            cancel(true);
            item.setStatus(0);
            Events.post(DownloadItem.eventKey(item.getKey()), item);
            manager.removeTask(this);
        }
    }

    @Override
    public final int getProgress() {
        return progress;
    }

    @Override
    public final DownloadItem getItem() {
        return item;
    }

    @Override
    protected final Integer doInBackground(Void... values) {
        // Codes below zero mean failure and 3 means the archive was extracted; only then does the
        // post-processor run, still on the background thread.
        int result = downloadFile();
        if (result == 3 && postProcessor != null) postProcessor.process();
        return result;
    }

    // Marks the cancel as requested so onCancelled() resets the item, then interrupts the running
    // thread through cancel(true).
    public final void requestCancel() {
        cancelRequested = true;
        cancel(true);
    }

    public final boolean isCancelRequested() {
        return cancelRequested;
    }

    @Override
    protected final void onCancelled() {
        // abort() already reset and removed the task; a requested cancel is cleaned up here.
        if (cancelRequested) {
            item.setStatus(0);
            Events.post(DownloadItem.eventKey(item.getKey()), item);
            manager.removeTask(this);
        }
    }

    @Override
    protected final void onPostExecute(Integer result) {
        // Bytes fetched in this run, e.g. a 4 MB partial file that ended at 10 MB logs 6 MB.
        long totalSize = totalBytes - initialLength;
        long downloadTime = System.currentTimeMillis() - startTime;
        Log.i(TAG, TimeFormatter.formatSize(totalSize) + " downloaded(" + (result<0?"INCOMPLETE":"COMPLETE") + ") in " + downloadTime + "ms");
        // Negative codes are failures; the item's status is left as downloadFile() set it, and
        // listeners get onFailed.
        if (result < 0) {
            if (progressListener != null) progressListener.onFailed(this);
            synchronized (progressListeners) {
                // Keys are copied first so a callback that adds a listener on this thread, which
                // reenters the lock, does not change the map while it is being iterated.
                List<ProgressListener> list = new ArrayList<>();
                for (ProgressListener pl : progressListeners.keySet())
                    list.add(pl);
                for (ProgressListener pl : list) {
                    pl.onFailed(this);
                }
            }
            Events.post(DownloadItem.eventKey(item.getKey()), item);
            Events.post("evZipDirDlError", item);
        } else {
            // Status 3 marks completion; listeners then see the final progress before the
            // completion listeners run.
            item.setStatus(3);
            if (progressListener != null) progressListener.onProgress(this, progress, 1000);
            synchronized (progressListeners) {
                List<ProgressListener> list = new ArrayList<>();
                for (ProgressListener pl : progressListeners.keySet()) list.add(pl);
                for (ProgressListener pl : list) {
                    pl.onProgress(this, progress, 1000);
                }
            }
            synchronized (completionListeners) {
                List<CompletionListener> list = new ArrayList<>();
                for (CompletionListener cl : completionListeners.keySet()) {
                    list.add(cl);
                }
                for (CompletionListener cl : list) {
                    cl.onDownloadComplete(this);
                }
            }
            Events.post(DownloadItem.eventKey(item.getKey()), item);
            Events.post("evZipDirReady", item);
        }
        // The task is always removed from the manager after it finishes, whether it succeeded or
        // failed.
        manager.removeTask(this);
    }

    @Override
    protected final void onPreExecute() {
        // Runs on the UI thread before the background work, so listeners show the starting
        // progress restored in the constructor.
        if (progressListener != null) progressListener.onProgress(this, progress, 1000);
        synchronized (progressListeners) {
            List<ProgressListener> list = new ArrayList<>();
            for (ProgressListener pl : progressListeners.keySet()) {
                list.add(pl);
            }
            for (ProgressListener pl : list) {
                pl.onProgress(this, progress, 1000);
            }
        }
    }

    @Override
    protected final void onProgressUpdate(Integer... values) {
        // Runs on the UI thread for each publishProgress() call made from downloadFile().
        notifyProgress(values);
    }

    //notifications
    private synchronized void notifyProgress(Integer... values) {
        // Listeners always receive the field progress on a 1000 scale, then the item's event is
        // posted so observers of the item refresh as well.
        int prog = values.length > 0 ? values[0] : progress;
        if (progressListener != null) {
            progressListener.onProgress(this, progress, 1000);
        }
        synchronized (progressListeners) {
            List<ProgressListener> list = new ArrayList<>();
            for (ProgressListener pl : progressListeners.keySet()) list.add(pl);
            for (ProgressListener pl : list) {
                pl.onProgress(this, progress, 1000);
            }
        }
        Events.post(DownloadItem.eventKey(item.getKey()), item);
    }

    //time tracking
    private long startTime;
    // initialLength holds the partial file's size when the run started, and totalBytes is set to
    // the final byte count after a completed download; onPostExecute subtracts them to log the
    // bytes fetched.
    private long initialLength;
    private long totalBytes;

    //download routine
    private Integer downloadFile() {
        // The same buffer serves the download and the extraction loops.
        final byte[] buffer = new byte[1024 * 128]; //128kb buffer

        File dlFile = item.getFile();
        long downloadedBytes = dlFile.length();
        initialLength = downloadedBytes;
        startTime = System.currentTimeMillis();
        // This local total shadows the field; the field is written only once the download loop
        // ends.
        long totalBytes = item.getTotalSize();
        boolean sizeKnown = true;
        // Without a known total size the partial file cannot be checked, so the download starts
        // from byte zero, and a partial file is dropped so the appended data does not follow it.
        if (totalBytes == 0) { downloadedBytes = 0; dlFile.delete(); }
        // Half a percent of the total, e.g. 10,485,760 bytes gives 52,428; progress is published
        // after about that many bytes. It is 0 when the size is unknown, so every chunk qualifies.
        long fileStep = 5 * totalBytes / 1000;
        // A partial file already as long as the known total skips the download and goes straight
        // to extraction.
        if (downloadedBytes < totalBytes || totalBytes == 0) {
            InputStream stream = null;
            String[] urls = item.getUrls();
            int urlIndex = 0;
            Request request = null;
            // Without a URL list, the item's single URL is tried once.
            if (urls == null) {
                urls = new String[]{item.getUrl()};
            }
            // Tries each URL in turn until one returns a readable body. The finally block moves to
            // the next index only when no stream was obtained, and the loop stops after the last
            // URL with stream still null.
            while (true) {
                try {
                    // The index is set before item.getUrl() is read for the request, and prepare()
                    // runs for each attempt.
                    item.setUrlIndex(urlIndex);
                    item.prepare();
                    if (!dlFile.exists()) {
                        dlFile.createNewFile();
                    }
                    Request.Builder builder = new Request.Builder().url(item.getUrl());
                    builder.header("User-Agent", AppConfig.instance.getUserAgent());
                    // A partial file is resumed by asking only for the bytes after its current
                    // length.
                    if (downloadedBytes > 0) {
                        if (DownloadManager.debugEnabled)
                            Log.d(TAG, "Starting download with range from " + downloadedBytes + " for:\n" + dlFile.getParentFile().getName());
                        builder.header("Range", "bytes=" + downloadedBytes + "-");
                    } else
                        if (DownloadManager.debugEnabled)
                            Log.d(TAG, "Starting download for:\n" + dlFile.getParentFile().getName());
                    request = builder.build();
                    Response response = HttpHelper.getAuthenticatedClient(AppConfig.instance.authUser, AppConfig.instance.authPassword).newCall(request).execute();
                    int status = response.code();
                    // An error status is treated like a connection failure: the body is closed and
                    // the next URL is tried.
                    if (status >= 400) {
                        response.body().close();
                        throw new Exception("Bad HTTP response-" + status + " " + response.message());
                    }
                    // A 200 answer to a range request carries the whole file, so the partial file
                    // is dropped and counting restarts at zero.
                    if (status == 200 && downloadedBytes > 0) {
                        downloadedBytes = 0;
                        dlFile.delete();
                    }
                    if (totalBytes == 0) {
                        totalBytes = response.body().contentLength();
                    }

                    // A negative content length means the server gave none; a 10 MB estimate
                    // drives progress and sizeKnown turns off the short-stream check.
                    if (totalBytes < 0) {
                        totalBytes = 1024 * 1024 * 10; //10MB
                        sizeKnown = false;
                    }

                    if (DownloadManager.debugEnabled)
                        Log.d(TAG, "ResponseStatus:" + response.code() + " " + response.message() + " for:\n" + dlFile.getParentFile().getName());

                    stream = response.body().byteStream();
                    break;
                } catch (Throwable t) {
                    Log.e(TAG, "Error in URL selecting loop(" + urlIndex + ")", t);
                } finally {
                    if (stream == null) {
                        urlIndex++;
                        if (urlIndex >= urls.length) {
                            break;
                        }
                    }
                }
            }

            // Every URL failed: -2 when the manager reports no network, else -1.
            if (stream == null) {
                if (!manager.hasNetwork()) return -2;
                return -1;
            }

            FileOutputStream fos = null;
            try {
                // Time of the last published progress, used to limit updates to about three per
                // second.
                long timer = 0;

                progress = computeProgress(downloadedBytes, totalBytes, 0, 1, false);
                this.publishProgress(progress);

                // start position of the current read pass
                long fileLength = downloadedBytes;
                timer = System.currentTimeMillis();
                Events.post(DownloadItem.eventKey(item.getKey()), item);
                // Opened in append mode so new bytes follow the resumed part; after a delete
                // above, the file is created afresh.
                fos = new FileOutputStream(dlFile, true);

                int read = 0;
                int retryCount = 0;
                // start position of the previous read pass
                long startRange = 0;
                // Bytes written since the last progress publish.
                long lenDone = 0;
                while (true) {
                    boolean restartNeeded = false;
                    try {
                        if (DownloadManager.debugEnabled)
                            Log.d(TAG, "Start dl-loop with startRange:" + startRange + " fileRange: " + fileLength);
                        read = stream.read(buffer);
                        while (read > 0) {
                            fos.write(buffer, 0, read);
                            downloadedBytes += read;
                            lenDone += read;
                            // Publishes when enough bytes arrived, or the known total was reached,
                            // and at least 333 ms passed; lenDone is kept until a publish happens.
                            if (lenDone > fileStep || downloadedBytes == totalBytes) {
                                if (System.currentTimeMillis() - timer > 333) {
                                    timer = System.currentTimeMillis();
                                    progress = computeProgress(downloadedBytes, totalBytes, 0, 1, false);
                                    this.publishProgress(progress);
                                    lenDone = 0;
                                }
                            }
                            try {
                                Thread.sleep(5);
                            } catch (Exception ignored) {
                            }
                            // A cancel turns into an exception, which the catch below rethrows so
                            // the outer handler returns 1.
                            if ((isCancelled() || cancelRequested)) {
                                throw new Exception();
                            }
                            read = FileUtil.readFully(stream, buffer);
                        }
                        // A stream that ends early with a known size is treated as a failure, so
                        // it goes through the reconnect logic instead of being accepted as
                        // complete.
                        if (sizeKnown && downloadedBytes < totalBytes) {
                            throw new IOException("Stream ended at " + downloadedBytes + " of " + totalBytes);
                        }
                    } catch (Throwable t) {
                        if ((isCancelled() || cancelRequested)) throw new Exception();
                        // A pass that wrote more than 128 KB always retries and resets the count.
                        // E.g. a pass from 1,000,000 that fails at 1,100,000 moved 100,000 bytes,
                        // so it uses one of the three small-progress retries. After those run out,
                        // the error is rethrown.
                        restartNeeded = (downloadedBytes - fileLength) > 1024 * 128;
                        if (restartNeeded) {
                            retryCount = 0;
                        } else {
                            if (retryCount < MAX_RETRY_COUNT) {
                                retryCount++;
                                restartNeeded = true;
                            }
                        }
                        if (DownloadManager.debugEnabled)
                            Log.e(TAG, "Ex in dl-loop; retry=" + restartNeeded + " zeroProgressRetryCount=" + retryCount, t);
                        try {
                            stream.close();
                        } catch (Exception ignored) {
                        }
                        stream = null;
                        if (!restartNeeded) throw t;
                    }
                    if (restartNeeded) {
                        //re-connect
                        boolean hasNetwork = DeviceSettings.isNetworkAvailable();
                        long retryStartTime = System.currentTimeMillis();
                        // Polls every two seconds for up to two minutes while the device reports
                        // no network, then pauses once more before reconnecting.
                        while (!hasNetwork && System.currentTimeMillis() - retryStartTime < MAX_RETRY_WAITTIME) {
                            if (DownloadManager.debugEnabled) Log.d(TAG, "No network..");
                            try {
                                Thread.sleep(RETRY_TIMEOUT);
                            } catch (Throwable ignored) {
                            }
                            hasNetwork = DeviceSettings.isNetworkAvailable();
                        }
                        try {
                            Thread.sleep(RETRY_TIMEOUT);
                        } catch (Throwable ignored) {
                        }
                        int status = 0;
                        Response response = null;
                        // Repeats the range request until any HTTP status arrives or two minutes
                        // have passed since the reconnect began; a status of 400 or more ends the
                        // download with an error.
                        while (true) {
                            try {
                                Request.Builder builder = new Request.Builder().url(item.getUrl());
                                builder.header("User-Agent", AppConfig.instance.getUserAgent());
                                if (DownloadManager.debugEnabled)
                                    Log.d(TAG, "Retry download after " + ((downloadedBytes - fileLength) / (long) (1024 * 128)) + " min parts downloaded at last try, " + "range: " + downloadedBytes + " for:\n" + dlFile.getParentFile().getName());
                                builder.header("Range", "bytes=" + downloadedBytes + "-");
                                response = HttpHelper.getAuthenticatedClient(AppConfig.instance.authUser, AppConfig.instance.authPassword).newCall(builder.build()).execute();
                                status = response.code();
                            } catch (Throwable tt) {
                                if (DownloadManager.debugEnabled)
                                    Log.e(TAG, "Error reconnecting; time reconnecting=" + (System.currentTimeMillis() - retryStartTime), tt);
                                try {
                                    Thread.sleep(RETRY_TIMEOUT);
                                } catch (Throwable ignored) {
                                }
                            }
                            if ((status >= 100) || (System.currentTimeMillis() - retryStartTime >= MAX_RETRY_WAITTIME)) {
                                if (status >= 400)
                                    throw new Exception("Bad HTTP response-" + status + " " + response.message());
                                if (DownloadManager.debugEnabled)
                                    Log.d(TAG, "Retry status:" + status + " " + response.message() + " for:\n" + dlFile.getParentFile().getName());
                                break;
                            }
                        }
                        // A full 200 response restarts the file: the stream is reopened without
                        // append, truncating it, and the byte count goes back to zero.
                        if (status == 200 && downloadedBytes > 0) {
                            fos.close();
                            fos = new FileOutputStream(dlFile, false);
                            downloadedBytes = 0;
                        }
                        stream = response.body().byteStream();
                        // The next pass measures its progress from the current length, so the 128
                        // KB rule applies per pass.
                        startRange = fileLength;
                        fileLength = downloadedBytes;
                    } else {
                        break;
                    }
                }
                try {
                    fos.close();
                } catch (Exception ignored) {
                }
                try {
                    stream.close();
                } catch (Exception ignored) {
                }
                // Records the final length for the log line in onPostExecute.
                this.totalBytes = downloadedBytes;
            } catch (Throwable t) {
                if (DownloadManager.debugEnabled) Log.e(TAG, "Error downloading zip", t);
                // The item is reset on any failure. The code is 1 when cancelled; otherwise
                // storage problems come before network problems, giving -3, -2 or -1.
                item.reset();
                int result;
                if (this.isCancelled()) result = 1;
                else if (!DownloadManager.isStorageAvailable()) result = -3;
                else if (!manager.hasNetwork()) result = -2;
                else result = -1;
                if (fos != null) try {
                    fos.close();
                } catch (Exception ignored) {
                }
                if (stream != null) try {
                    stream.close();
                } catch (Exception ignored) {
                }
                return result;
            }
        }

        //unzip:
        {
            // From here on abort() does nothing, so extraction is not cut off through abort().
            extracting.set(true);

            long timer = 0;
            long unzippedBytes = 0;
            long totalSize = 0;
            Vector<String> nestedZips = new Vector<>(5);
            Vector<ZipFile> allZipFiles = new Vector<>(5);
            Throwable someError = null;
            try {
                ZipFile zipFile = new ZipFile(dlFile);
                Enumeration<?> enu = zipFile.entries();
                //create the needed folders, collect nested zips and the total size:
                while (enu.hasMoreElements()) {
                    ZipEntry zipEntry = (ZipEntry) enu.nextElement();
                    if (zipEntry.isDirectory()) {
                        File dest = entryDestination(new File(item.targetDir, zipEntry.getName()), new File(item.targetDir, ""));
                        if (!dest.isDirectory()) {
                            dest.mkdirs();
                        }
                    } else {
                        if (zipEntry.getName().endsWith(".zip")) {
                            nestedZips.add(zipEntry.getName());
                        }
                        totalSize += zipEntry.getSize();
                    }
                }
                enu = zipFile.entries();
                // Extracts every file entry, nested .zip files included, into the target
                // directory. Each path is checked by entryDestination, and a cancel stops between
                // chunks and entries.
                while (enu.hasMoreElements() && !isCancelled()) {
                    ZipEntry zipEntry = (ZipEntry) enu.nextElement();
                    if (!zipEntry.isDirectory()) {
                        File dest = entryDestination(new File(item.targetDir, zipEntry.getName()), new File(item.targetDir, ""));
                        if (!dest.getParentFile().isDirectory()) {
                            dest.getParentFile().mkdirs();
                        }
                        FileOutputStream fout = new FileOutputStream(dest);
                        InputStream is = zipFile.getInputStream(zipEntry);
                        int read = is.read(buffer);

                        while (read > 0 && !isCancelled()) {
                            fout.write(buffer, 0, read);
                            unzippedBytes += read;
                            // Passing 1 of 1 forces computeProgress into its extraction branch.
                            // With nested zips the outer archive fills 900 to 950, otherwise 900
                            // to 1000.
                            progress = computeProgress(1, 1, unzippedBytes, totalSize, !nestedZips.isEmpty());
                            if (System.currentTimeMillis() - timer > 100) {
                                this.publishProgress(progress);
                                timer = System.currentTimeMillis();
                            }
                            read = is.read(buffer);
                        }
                        fout.close();
                    }
                }

                zipFile.close();

                // Without nested archives, the downloaded zip is deleted after a full extraction;
                // a cancel returns 1 and keeps it.
                if (nestedZips.isEmpty()) {
                    if (isCancelled()) return 1;
                    dlFile.delete();
                    return 3;
                } else {
                    //unzip nested zips:
                    unzippedBytes = 0;
                    totalSize = 0;
                    // Opens each nested archive from the target directory, creates its directories
                    // and sums its file sizes for the 950 to 1000 progress range.
                    for (String s : nestedZips) {
                        File f = new File(item.targetDir, s);
                        ZipFile z = new ZipFile(f);
                        allZipFiles.add(z);
                        enu = z.entries();
                        while (enu.hasMoreElements()) {
                            ZipEntry zipEntry = (ZipEntry) enu.nextElement();
                            if (zipEntry.isDirectory()) {
                                File dest = entryDestination(new File(item.targetDir, zipEntry.getName()), new File(item.targetDir, ""));
                                if (!dest.isDirectory()) {
                                    dest.mkdirs();
                                }
                            } else {
                                totalSize += zipEntry.getSize();
                            }
                        }
                    }
                    for (ZipFile zipFile1 : allZipFiles) {
                        enu = zipFile1.entries();
                        while (enu.hasMoreElements() && !isCancelled()) {
                            ZipEntry zipEntry = (ZipEntry) enu.nextElement();
                            if (!zipEntry.isDirectory()) {
                                File dest = entryDestination(new File(item.targetDir, zipEntry.getName()), new File(item.targetDir, ""));
                                if (!dest.getParentFile().isDirectory()) {
                                    dest.getParentFile().mkdirs();
                                }
                                FileOutputStream fout = new FileOutputStream(dest);
                                InputStream is = zipFile1.getInputStream(zipEntry);
                                int read = is.read(buffer);

                                while (read > 0 && !isCancelled()) {
                                    fout.write(buffer, 0, read);
                                    unzippedBytes += read;
                                    // E.g. 300 of 600 nested bytes gives 950 + 25 = 975.
                                    progress = 950 + (int) (50 * unzippedBytes / totalSize);
                                    if (System.currentTimeMillis() - timer > 100) {
                                        this.publishProgress(progress);
                                        timer = System.currentTimeMillis();
                                    }
                                    read = is.read(buffer);
                                }

                                fout.close();
                                // A zip found inside a nested archive is unpacked by
                                // FileUtil.unzip into a target-directory folder named after the
                                // file with dots replaced by underscores, e.g. maps.zip becomes
                                // maps_zip.
                                if (dest.getName().endsWith(".zip")) {
                                    FileUtil.unzip(dest, new File(item.targetDir, dest.getName().replace('.', '_')), true);
                                }
                            }
                        }
                        zipFile1.close();
                    }

                    //delete the nested zip files:
                    for (String s : nestedZips) {
                        File f = new File(item.targetDir, s);
                        f.delete();
                    }
                    if (isCancelled()) return 1;
                    dlFile.delete();
                    return 3;
                }
            } catch (Throwable t) {
                someError = t;
            }

            // Any extraction error ends here: 1 when cancelled, -3 when storage is unavailable,
            // otherwise the download's directory is cleaned up and -1 returned.
            if (isCancelled()) return 1;
            if (!DownloadManager.isStorageAvailable()) {
                if (DownloadManager.debugEnabled)
                    Log.e(TAG, "Error unpacking zip ( SDCARD problem )", someError);
                return -3;
            } else {
                if (DownloadManager.debugEnabled) Log.e(TAG, "Error unpacking zip", someError);
                try {
                    DownloadManager.cleanupDirectory(dlFile.getParentFile());
                } catch (Throwable ignored) {
                }
                return -1;
            }
        }
    }
}
