/*
 * Downloads bookmark thumbnail images in the background and rescales each one to the bookmark page
 * height. Every one that succeeds is passed to the owning BookmarkManager on the UI thread. Each
 * entry pairs a download url with the CacheItem whose file receives the image, and that file is
 * overwritten in place.
 */
package com.obnomex.mol.xmlfeatures;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.obnomex.p4p.App;
import com.obnomex.p4p.cache.CacheItem;
import com.obnomex.util.HttpHelper;
import com.newscope.epaper.waz.R;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

final class ThumbnailTask extends AsyncTask {
    final BookmarkManager owner;

    public ThumbnailTask(BookmarkManager bookmarkmanager, Collection collection) {
        super();
        owner = bookmarkmanager;
        entries = collection;
    }

    /**
     * Processes entries one at a time; a null or empty collection does nothing.
     */
    private Void processThumbnails() {
        if(entries != null && entries.size() != 0) {
            Iterator iterator = entries.iterator();
            do {
                if(!iterator.hasNext())
                    break;
                Map.Entry entry = (Map.Entry)iterator.next();
                CacheItem cacheitem = (CacheItem)entry.getValue();
                File file = cacheitem.getFile();
                boolean flag;
                try {
                    // The downloaded file is decoded, scaled and written back as PNG over the same
                    // file.
                    if(HttpHelper.downloadToFile((String)entry.getKey(), file).isSuccessful()) {
                        java.io.FileOutputStream fileoutputstream;
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        // Width defaults to pdfBookmarkPageWidth. When the bitmap has a size,
                        // width is recomputed to keep the aspect ratio at the target height: a 600
                        // by 800 image at a height of 200 px gets width 600 * 200 / 800 = 150.
                        int i = App.getInstance().getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageWidth);
                        if(bitmap.getHeight() > 0 && bitmap.getWidth() > 0)
                            i = (bitmap.getWidth() * App.getInstance().getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageHeight)) / bitmap.getHeight();
                        Bitmap bitmap1 = Bitmap.createScaledBitmap(bitmap, i, App.getInstance().getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageHeight), true);
                        fileoutputstream = new java.io.FileOutputStream(file);
                        bitmap1.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, fileoutputstream);
                        fileoutputstream.flush();
                        fileoutputstream.close();
                        bitmap.recycle();
                        bitmap1.recycle();
                        flag = true;
                    } else {
                        // A failed download leaves an empty file in place of the thumbnail, and no
                        // progress is published for it.
                        if(file.exists())
                            file.delete();
                        file.createNewFile();
                        flag = false;
                    }
                }
                catch(Exception exception) {
                    // Any exception, for example when decoding yields no bitmap, is handled the
                    // same way: the file is replaced by an empty one.
                    try {
                        if(file.exists())
                            file.delete();
                        file.createNewFile();
                        flag = false;
                    }
                    catch(IOException ioexception) {
                        flag = false;
                    }
                }
                // Each successful item is published right away, so the owner receives thumbnails
                // as they finish rather than all at the end.
                if(flag)
                    publishProgress(new CacheItem[] {
                        cacheitem
                    });
            } while(true);
        }
        return null;
    }

    @Override
    protected final Object doInBackground(Object aobj[]) {
        return processThumbnails();
    }

    @Override
    protected final void onProgressUpdate(Object aobj[]) {
        CacheItem acacheitem[] = (CacheItem[])aobj;
        super.onProgressUpdate(acacheitem);
        if(acacheitem != null && acacheitem.length > 0) {
            int i = acacheitem.length;
            for(int j = 0; j < i; j++) {
                CacheItem cacheitem = acacheitem[j];
                owner.onThumbnailReady(cacheitem);
            }
        }
    }

    private Collection<Map.Entry<String, CacheItem>> entries;
}
