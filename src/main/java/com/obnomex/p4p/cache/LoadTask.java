/*
 * Decodes one item's bitmap in the background and stores it in the item's bitmap field. It then
 * hands the item to the callback on the main thread. CacheItem.loadBitmap starts it only with a
 * non-null callback.
 */
package com.obnomex.p4p.cache;

import android.os.AsyncTask;

final class LoadTask extends
AsyncTask<Void, Integer, Object> {

    final CacheItem item;
    private LoadCallback callback;

    public LoadTask(CacheItem mItem, LoadCallback callback) {
        item = mItem;
        this.callback = callback;
    }

    @Override
    protected final Object
    doInBackground(Void... mParams) {
        item.bitmap = item.decode();
        return null;
    }

    @Override
    protected final void onPostExecute(Object result) {
        callback.accept(item);
    }
}
