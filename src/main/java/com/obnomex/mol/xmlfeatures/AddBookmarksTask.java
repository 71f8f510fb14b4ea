/*
 * Sends queued bookmark additions to the bookmarks service on a background thread and reports the
 * outcome to the owning BookmarkManager. The queue lives in the "Merkzettels" shared preferences.
 * performAdd merges the new bookmark into it under the owner's lock, records the batch as in
 * flight, and posts it. It clears both keys only on an "ok" status. onPostExecute then calls
 * owner.onSyncFinished with true only when the payload is Boolean true.
 */
package com.obnomex.mol.xmlfeatures;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.obnomex.p4p.DeviceSettings;
import com.obnomex.p4p.ServiceResponse;
import com.obnomex.p4p.cache.CacheItem;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.HttpResult;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AddBookmarksTask extends AsyncTask {
    final BookmarkManager owner;

    public AddBookmarksTask(BookmarkManager bookmarkmanager, CacheItem cacheitem) {
        super();
        owner = bookmarkmanager;
        bookmark = cacheitem;
    }

    /**
     * Returns null when nothing is sent: no settings, an empty url or account id, an empty queue,
     * or the same batch already in flight. Otherwise it returns a response whose payload is true
     * on "ok", false on another status, unset on an HTTP error and null after an exception.
     */
    private ServiceResponse performAdd() {
        if(DeviceSettings.getInstance() == null) {
            Log.d("Merkzettel", "performAddMerkzettels no settings");
            return null;
        }
        String url = BookmarkManager.getBookmarksUrl();
        String appId = DeviceSettings.getInstance().getAccountId();
        if(url == null || url.length() == 0 || appId == null || appId.length() == 0) {
            Log.d("Merkzettel", "performAddMerkzettels no appid");
            return null;
        }
        SharedPreferences sharedpreferences;
        String queueJson;
        JSONArray items;
        // Locked on the owner so that merging, comparing and persisting the queue happen as one
        // step against other code that locks the same manager.
        synchronized(owner) {
            items = BookmarkManager.getItemsToAdd();
            if(bookmark != null) {
                JSONObject added = BookmarkManager.bookmarkToJson(bookmark);
                boolean queued = false;
                int i = 0;
                // A linear search so that a bookmark already in the queue, compared with
                // jsonEquals, is not added twice.
                do {
                    if(i >= items.length())
                        break;
                    JSONObject queuedItem = items.optJSONObject(i);
                    if(queuedItem != null && BookmarkManager.jsonEquals(queuedItem, added)) {
                        queued = true;
                        break;
                    }
                    i++;
                } while(true);
                if(!queued)
                    items.put(added);
            }
            sharedpreferences = BookmarkManager.appContext.getSharedPreferences("Merkzettels", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
            queueJson = items.toString();
            String sendingJson = sharedpreferences.getString("itemsToAddSending", "");
            // Skips the request when the queue is empty or its JSON text equals the batch last
            // marked as sending, ignoring case, so an identical batch is not posted again while
            // one is in flight.
            if(items.length() == 0 || queueJson.equalsIgnoreCase(sendingJson)) {
                Log.d("Merkzettel", "performAddMerkzettels no items to add");
                return null;
            }
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            // Both keys get the same text: itemsToAdd keeps the merged queue and itemsToAddSending
            // marks it as the batch being sent. commit writes synchronously, before the network
            // call starts.
            editor.putString("itemsToAdd", queueJson);
            editor.putString("itemsToAddSending", queueJson);
            editor.commit();
        }
        HashMap hashmap = new HashMap();
        hashmap.put("action", "add");
        hashmap.put("appid", appId);
        try {
            JSONObject request = new JSONObject();
            // The array is wrapped as {"bookmarks":[...]} and sent as one string parameter; if
            // building it throws, the parameter is left out.
            request.putOpt("bookmarks", items);
            hashmap.put("bookmarks", request.toString());
        }
        catch(JSONException jsonexception) { }
        Log.d("Merkzettel", (new StringBuilder("performAddMerkzettels bookmarks ")).append(items.toString()).toString());
        ServiceResponse result;
        if(url != null) {
            Log.d("Merkzettel", (new StringBuilder("update url ")).append(url).toString());
            ServiceResponse serviceresponse = new ServiceResponse();
            try {
                HttpResult httpresult = HttpHelper.fetchWithParamsDefault(url, hashmap);
                if(httpresult.isHttpOk()) {
                    String body = (String)httpresult.getBody();
                    Log.d("Merkzettel", (new StringBuilder("correct response ")).append(body).toString());
                    // getString throws when the body is not JSON or lacks a status, which lands in
                    // the catch and marks the response unsuccessful.
                    String status = (new JSONObject(body)).getString("status");
                    if(status.equalsIgnoreCase("ok")) {
                        serviceresponse.payload = Boolean.valueOf(true);
                        synchronized(owner) {
                            sharedpreferences = BookmarkManager.appContext.getSharedPreferences("Merkzettels", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
                            android.content.SharedPreferences.Editor editor3 = sharedpreferences.edit();
                            // Only an "ok" status clears the queue and the in-flight marker; on
                            // any other outcome the queue stays stored and onSyncFinished drops
                            // the marker so the batch is sent again.
                            editor3.putString("itemsToAdd", null);
                            editor3.remove("itemsToAddSending");
                            editor3.commit();
                        }
                    } else {
                        serviceresponse.payload = Boolean.valueOf(false);
                    }
                } else {
                    Log.d("Merkzettel", "error in getting response");
                    serviceresponse.success = false;
                }
            }
            catch(Exception exception1) {
                Log.d("Merkzettel", exception1.getMessage(), exception1);
                serviceresponse.success = false;
                serviceresponse.payload = null;
            }
            result = serviceresponse;
        } else {
            result = null;
        }
        return result;
    }

    @Override
    protected final Object doInBackground(Object aobj[]) {
        return performAdd();
    }

    @Override
    protected final void onPostExecute(Object obj) {
        // Runs on the UI thread; a null result and a false or null payload all report failure to
        // the owner.
        ServiceResponse serviceresponse = (ServiceResponse)obj;
        super.onPostExecute(serviceresponse);
        if(serviceresponse != null && serviceresponse.payload != null && ((Boolean)serviceresponse.payload).booleanValue())
            owner.onSyncFinished(true);
        else
            owner.onSyncFinished(false);
    }

    /**
     * The bookmark to enqueue; when it is null, only the already stored queue is sent.
     */
    private CacheItem bookmark;
}
