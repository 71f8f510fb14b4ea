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

/**
 * Sends pending bookmark additions to the server, optionally adding one new bookmark to the queue
 * first.
 */
final class AddBookmarksTask extends AsyncTask {
    final BookmarkManager owner;

    public AddBookmarksTask(BookmarkManager bookmarkmanager, CacheItem cacheitem) {
        super();
        owner = bookmarkmanager;
        bookmark = cacheitem;
    }

    private ServiceResponse performAdd() {
        if(DeviceSettings.getInstance() == null) {
            Log.d("Merkzettel", "performAddMerkzettels no settings");
            return null;
        }
        String s = BookmarkManager.getBookmarksUrl();
        String s1 = DeviceSettings.getInstance().getAccountId();
        // Without a server URL or account id nothing is queued or sent, and the result is null.
        if(s == null || s.length() == 0 || s1 == null || s1.length() == 0) {
            Log.d("Merkzettel", "performAddMerkzettels no appid");
            return null;
        }
        SharedPreferences sharedpreferences;
        String s2;
        JSONArray jsonarray;
        // The pending queue is read and written under the owner's lock so other tasks do not edit
        // it concurrently.
        synchronized(owner) {
            jsonarray = BookmarkManager.getItemsToAdd();
            if(bookmark != null) {
                JSONObject jsonobject = BookmarkManager.bookmarkToJson(bookmark);
                boolean flag = false;
                int i = 0;
                do {
                    if(i >= jsonarray.length())
                        break;
                    JSONObject jsonobject1 = jsonarray.optJSONObject(i);
                    // A bookmark already in the queue is not added twice.
                    if(jsonobject1 != null && BookmarkManager.jsonEquals(jsonobject1, jsonobject)) {
                        flag = true;
                        break;
                    }
                    i++;
                } while(true);
                if(!flag)
                    jsonarray.put(jsonobject);
            }
            sharedpreferences = BookmarkManager.appContext.getSharedPreferences("Merkzettels", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
            s2 = jsonarray.toString();
            String s3 = sharedpreferences.getString("itemsToAddSending", "");
            // Skips sending when the queue is empty or is identical to the batch already marked as
            // in flight, which stops duplicate requests for the same batch.
            if(jsonarray.length() == 0 || s2.equalsIgnoreCase(s3)) {
                Log.d("Merkzettel", "performAddMerkzettels no items to add");
                return null;
            }
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString("itemsToAdd", s2);
            // The batch is stored both as the queue and as the in-flight marker before the request
            // is made.
            editor.putString("itemsToAddSending", s2);
            editor.commit();
        }
        HashMap hashmap = new HashMap();
        hashmap.put("action", "add");
        hashmap.put("appid", s1);
        try {
            JSONObject jsonobject2 = new JSONObject();
            jsonobject2.putOpt("bookmarks", jsonarray);
            hashmap.put("bookmarks", jsonobject2.toString());
        }
        catch(JSONException jsonexception) { }
        Log.d("Merkzettel", (new StringBuilder("performAddMerkzettels bookmarks ")).append(jsonarray.toString()).toString());
        ServiceResponse serviceresponse2;
        if(s != null) {
            Log.d("Merkzettel", (new StringBuilder("update url ")).append(s).toString());
            ServiceResponse serviceresponse = new ServiceResponse();
            try {
                HttpResult httpresult = HttpHelper.fetchWithParamsDefault(s, hashmap);
                if(httpresult.isHttpOk()) {
                    String s4 = (String)httpresult.getBody();
                    Log.d("Merkzettel", (new StringBuilder("correct response ")).append(s4).toString());
                    // A body without a "status" field, or one that is not JSON, throws and ends in
                    // the catch below as a failure.
                    String s5 = (new JSONObject(s4)).getString("status");
                    if(s5.equalsIgnoreCase("ok")) {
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
            serviceresponse2 = serviceresponse;
        } else {
            serviceresponse2 = null;
        }
        return serviceresponse2;
    }

    @Override
    protected final Object doInBackground(Object aobj[]) {
        return performAdd();
    }

    @Override
    protected final void onPostExecute(Object obj) {
        ServiceResponse serviceresponse = (ServiceResponse)obj;
        super.onPostExecute(serviceresponse);
        if(serviceresponse != null && serviceresponse.payload != null && ((Boolean)serviceresponse.payload).booleanValue())
            owner.onSyncFinished(true);
        else
            owner.onSyncFinished(false);
    }

    private CacheItem bookmark;
}
