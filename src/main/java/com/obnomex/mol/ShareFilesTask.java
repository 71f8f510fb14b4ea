/*
 * Tracks one share of several page images. The task is given the files to expect, onFileSaved
 * ticks them off as they are reported, and onCancel from the progress dialog stops the count. Both
 * are synchronized on the task, so a report and a cancel never interleave on the flag and the
 * list. run is posted to the UI thread after the last file and builds the share intent from the
 * full array.
 */
package com.obnomex.mol;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.obnomex.pdf.FileSaveCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Collects the page images rendered for sharing; once all are written the progress dialog closes
 * and the images go to the share chooser. A cancelled dialog or a failed page shares nothing.
 */
final class ShareFilesTask implements FileSaveCallback, DialogInterface.OnCancelListener, Runnable {

    final PdfOverlayController overlay;
    final File[] files;
    private final List<File> pending;
    private boolean cancelled = false;

    ShareFilesTask (PdfOverlayController overlay, File[] files) {
        this.overlay = overlay;
        this.files = files;
        // pending is a separate list that shrinks while files stays complete for run. Example:
        // with files {a, b}, reporting a leaves {b}, and reporting b empties it and starts the
        // share.
        this.pending = new ArrayList<File>(Arrays.asList(files));
    }

    @Override
    public final synchronized void onFileSaved(File file) {
        if (cancelled) {
            return;
        }
        // A null file reports a page that could not be rendered.
        if (file == null) {
            cancelled = true;
            overlay.getActivity().dismissProgress();
            return;
        }
        pending.remove(file);
        if (pending.isEmpty()) {
            overlay.getActivity().dismissProgress();
            overlay.getActivity().runOnUiThread(this);
        }
    }

    @Override
    public final synchronized void onCancel(DialogInterface dialog) {
        // After a cancel every later report returns at once, so the share never starts.
        cancelled = true;
    }

    /**
     * Hands the images to the share chooser as JPEG streams.
     */
    @Override
    public final void run() {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (File file : files) {
            uris.add(Uri.fromFile(file));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/jpeg");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        overlay.getActivity().startActivity(Intent.createChooser(intent, null));
    }

}
