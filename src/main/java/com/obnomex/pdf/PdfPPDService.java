/*
 * Downloads the parts of a PDF in a background service and reports progress back by broadcast.
 * startPpd packs a directory path, a URL template and an "opened" flag into an Intent;
 * onStartCommand turns each Intent into a PpdRequest and queues it. enqueueRequest creates a
 * PpdWorker whenever none is set, and that worker pulls requests one by one through
 * takeNextRequest until the queue is empty. A receiver from registerPpdReceiver listens for the
 * per-file action built by getPpdAction and hands results to a PpdCallback.
 */
package com.obnomex.pdf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.obnomex.pdf.engine.DocumentParser;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class PdfPPDService extends Service {
    public static final String TAG = PdfPPDService.class.getSimpleName();
    private PpdWorker worker = null;
    /**
     * Guarded by this service's monitor, since both queue methods are synchronized. It is sorted
     * by PpdRequest's natural order before each take.
     */
    private List<PpdRequest> pendingRequests = new LinkedList<>();
    File openedDir;

// Public methods

    public static PPDBroadcastReceiver registerPpdReceiver(Context context, File pdfFile, PpdCallback callback){
        PPDBroadcastReceiver receiver = new PPDBroadcastReceiver(callback);
        IntentFilter filter = new IntentFilter(getPpdAction(context, pdfFile));
        // From Android 14 (target 34) a receiver registered at runtime must be flagged; the
        // broadcasts come from this app only.
        if(Build.VERSION.SDK_INT >= 33) context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else context.registerReceiver(receiver, filter);
        return receiver;
    }

    /**
     * Returns null when the parser can't be built, because every Throwable is swallowed.
     */
    public static DocumentParser openDocument(File pdfFile){
        DocumentParser result = null;
        try{
            result = new DocumentParser(pdfFile);
        }catch (Throwable err){}
        return result;
    }

    public static File getZipFile(File pdfDirectory, int pageIdx){
        // Page 3, for example, maps to "3.zip" inside the given directory.
        return new File(pdfDirectory, pageIdx + ".zip");
    }

    public static void startPpd(Context context, File pdfFile, String urlTemplate, boolean isOpened){
        Intent intent = new Intent(context.getApplicationContext(), PdfPPDService.class);
        intent.putExtra("ppdPdfDirPath", pdfFile.getAbsolutePath());
        intent.putExtra("ppdUrlTemplate", urlTemplate);
        intent.putExtra("ppdFlagIsOpened", isOpened);
        context.startService(intent);
    }

    static String getPpdAction(Context context, File pdfFile){
        // The action depends only on the file name, so package "com.example.app" and a file named
        // "issue1" give "com.example.app.PPDaction.issue1".
        return context.getPackageName() + ".PPDaction." + pdfFile.getName();
    }

// Implementation

    // Stops the service once no request is left
    public final synchronized PpdRequest takeNextRequest() {
        PpdRequest result = null;
        if (pendingRequests.isEmpty()) {
            worker = null;
            openedDir = null;
            stopSelf();
        } else {
            if (pendingRequests.size() > 1) {
                Collections.sort(pendingRequests);
            }
            // After sorting, index 0 holds the smallest request by compareTo.
            result = pendingRequests.remove(0);
        }
        return result;
    }

    public final synchronized void enqueueRequest(PpdRequest request){
        // Requests equal to a queued one are dropped. takeNextRequest sets worker to null when the
        // queue runs dry, so the next enqueue starts a fresh worker.
        if (!pendingRequests.contains(request)) pendingRequests.add(request);
        if (worker == null && !pendingRequests.isEmpty()) {
            worker = new PpdWorker(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result = START_NOT_STICKY;
        try{
            // A null Intent, as Android may pass on a sticky restart, or a missing path extra
            // throws here and leaves the result at START_NOT_STICKY.
            File dir = new File(intent.getStringExtra("ppdPdfDirPath"));
            if(intent.getBooleanExtra("ppdFlagIsOpened", false)){
                openedDir = dir;
            }
            enqueueRequest(new PpdRequest(this, dir, intent.getStringExtra("ppdUrlTemplate")));
            // START_STICKY is returned only once a request has actually been queued.
            result = START_STICKY;
        }catch(Throwable err){}
        return result;
    }
}
