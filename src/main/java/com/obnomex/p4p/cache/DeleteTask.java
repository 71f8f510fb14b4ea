/*
 * Deletes a batch of cache items on a background thread while an optional dialog is shown. The
 * constructor copies the given collection into its own vector. For each item, the file is deleted
 * first and then the item is dropped from the shared cache's list; a failure skips only that item.
 * The cache is notified once at the end. The dialog is shown in onPreExecute and dismissed in
 * onPostExecute.
 */
package com.obnomex.p4p.cache;

import android.app.Dialog;
import android.os.AsyncTask;

import java.util.Collection;
import java.util.Vector;

public final class DeleteTask extends
        AsyncTask<Void, Integer, Object> {
    private DeleteListener listener = null;
    private Dialog dialog = null;
    private Vector<CacheItem> items;

    public DeleteTask(Collection<CacheItem> mItems, Dialog dialog) {
        this.dialog = dialog;
        items = new Vector<CacheItem>(mItems);
    }

    private Void deleteItems() {
        for (int _item = 0x00; _item < items.size(); _item++) {
            try {
                CacheItem mItem = items.get(_item);
                BitmapCache.getInstance().deleteItem(mItem);
                BitmapCache.getInstance().removeItem(mItem);
            } catch (final Throwable mThrowable) {
            }
        }
        BitmapCache.getInstance().onChanged();
        return null;
    }

    @Override
    protected final Object
    doInBackground(Void... mParams) {
        return deleteItems();
    }

    @Override
    protected final void onPostExecute(Object result) {
        if (dialog != null) {
            dialog.dismiss();
        }

    }

    @Override
    protected final void onPreExecute() {
        if (dialog != null) {
            dialog.show();
        }
    }
}
