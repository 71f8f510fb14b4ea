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

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a delete request for bookmarks, using the stored pending removals plus the items passed
 * in.
 */
final class RemoveBookmarksTask extends AsyncTask {
    final BookmarkManager owner;

    public RemoveBookmarksTask(BookmarkManager bookmarkmanager, Collection collection) {
        super();
        items = new ArrayList();
        owner = bookmarkmanager;
        // The items are copied, so later changes to the caller's collection do not affect this
        // task.
        if(collection != null && collection.size() > 0)
            items.addAll(collection);
    }

    private ServiceResponse performRemove() {
        if(DeviceSettings.getInstance() == null) {
            Log.d("Merkzettel", "performRemoveMerkzettels no settings");
            return null;
        }
        String s = BookmarkManager.getBookmarksUrl();
        String s1 = DeviceSettings.getInstance().getAccountId();
        if(s == null || s.length() == 0 || s1 == null || s1.length() == 0) {
            Log.d("Merkzettel", "performRemoveMerkzettels no appid");
            return null;
        }
        String s2;
        JSONArray jsonarray1;
        SharedPreferences sharedpreferences;
        synchronized(owner) {
            JSONArray jsonarray = BookmarkManager.getItemsToRemove();
            sharedpreferences = BookmarkManager.appContext.getSharedPreferences("Merkzettels", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
            // Stored platform items map document, page and article to the server ids used for
            // deletion.
            String s3 = sharedpreferences.getString("platformItems", null);
            jsonarray1 = null;
            if(s3 != null) {
                try {
                    jsonarray1 = new JSONArray(s3);
                }
                catch(JSONException jsonexception) { }
            }
            s2 = "";
            for(int i = 0; i < jsonarray.length(); i++) {
                JSONObject jsonobject = jsonarray.optJSONObject(i);
                Integer integer = Integer.valueOf(jsonobject.optInt("id", -1));
                // Pending removals without their own id get one by matching document, page and
                // article against the platform items.
                if(integer.intValue() == -1 && jsonarray1 != null) {
                    int j = 0;
                    do {
                        if(j >= jsonarray1.length())
                            break;
                        JSONObject jsonobject1 = jsonarray1.optJSONObject(j);
                        if(jsonobject1 != null && jsonobject1.optInt("document") == jsonobject.optInt("document") && jsonobject1.optInt("page") == jsonobject.optInt("page") && jsonobject1.optInt("article") == jsonobject.optInt("article")) {
                            integer = Integer.valueOf(jsonobject1.optInt("id", -1));
                            break;
                        }
                        j++;
                    } while(true);
                }
                if(integer.intValue() != -1) {
                    // Ids are joined with a trailing comma, e.g. ids 5 and 9 give "5,9,", which is
                    // trimmed later.
                    s2 = s2 + integer.toString() + ",";
                }
            }

            if(items != null) {
                for(int k = 0; k < items.size(); k++) {
                    CacheItem cacheitem = (CacheItem)items.get(k);
                    Integer integer1 = Integer.valueOf(-1);
                    int l = cacheitem.getSubId();
                    int i1 = cacheitem.getPageNumber();
                    int j1 = 0;
                    // Non-article bookmarks match on article 0.
                    if(cacheitem instanceof ArticleBookmark)
                        j1 = ((ArticleBookmark)cacheitem).articleId;
                    boolean flag = false;
                    int k1 = 0;
                    do {
                        if(k1 >= jsonarray.length())
                            break;
                        JSONObject jsonobject2 = jsonarray.optJSONObject(k1);
                        // A passed item that is already queued is skipped so its id is not sent
                        // twice.
                        if(l == jsonobject2.optInt("document") && i1 == jsonobject2.optInt("page") && j1 == jsonobject2.optInt("article")) {
                            flag = true;
                            break;
                        }
                        k1++;
                    } while(true);
                    Integer integer2 = integer1;
                    if(jsonarray1 != null && !flag) {
                        for(int l1 = 0; l1 < jsonarray1.length(); l1++) {
                            JSONObject jsonobject3 = jsonarray1.optJSONObject(l1);
                            if(jsonobject3 != null && jsonobject3.optInt("document") == l && jsonobject3.optInt("page") == i1 && jsonobject3.optInt("article") == j1) {
                                integer2 = Integer.valueOf(jsonobject3.optInt("id", -1));
                                break;
                            }
                        }
                    }
                    // Only items with a known server id are added to the queue; others are dropped
                    // without a request.
                    if(integer2.intValue() != -1) {
                        s2 = s2 + integer2.toString() + ",";
                        jsonarray.put(BookmarkManager.bookmarkToJson(cacheitem));
                    }
                }

            }
            // When no id is found the stored queue is cleared and nothing is sent.
            if(s2.length() == 0) {
                Log.d("Merkzettel", "performRemoveMerkzettels no items to remove");
                android.content.SharedPreferences.Editor editor1 = sharedpreferences.edit();
                editor1.putString("itemsToRemove", null);
                editor1.commit();
                return null;
            }
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString("itemsToRemove", jsonarray.toString());
            editor.commit();
        }
        String s4 = s2;
        // Removes the trailing comma; safe here because s2 is never empty at this point.
        String s5 = s4.substring(0, -1 + s4.length());
        HashMap hashmap = new HashMap();
        hashmap.put("action", "del");
        hashmap.put("appid", s1);
        hashmap.put("ids", s5);
        Log.d("Merkzettel", (new StringBuilder("performRemoveMerkzettels idsToRemoveString ")).append(s5).toString());
        ServiceResponse serviceresponse2;
        if(s != null) {
            Log.d("Merkzettel", (new StringBuilder("remove url ")).append(s).toString());
            ServiceResponse serviceresponse = new ServiceResponse();
            try {
                HttpResult httpresult = HttpHelper.fetchWithParamsDefault(s, hashmap);
                if(httpresult.isHttpOk()) {
                    String s6 = (String)httpresult.getBody();
                    Log.d("Merkzettel", (new StringBuilder("correct response ")).append(s6).toString());
                    String s7 = (new JSONObject(s6)).getString("status");
                    if(s7.equalsIgnoreCase("ok")) {
                        serviceresponse.payload = Boolean.valueOf(true);
                        synchronized(owner) {
                            sharedpreferences = BookmarkManager.appContext.getSharedPreferences("Merkzettels", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
                            android.content.SharedPreferences.Editor editor2 = sharedpreferences.edit();
                            // Only an "ok" status clears the queue, so other outcomes keep it for
                            // a later attempt.
                            editor2.putString("itemsToRemove", null);
                            editor2.commit();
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
        return performRemove();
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

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        Iterator iterator = items.iterator();
        do {
            if(!iterator.hasNext())
                break;
            CacheItem cacheitem = (CacheItem)iterator.next();
            if(cacheitem instanceof ArticleBookmark) {
                ArticleBookmark articlebookmark = (ArticleBookmark)cacheitem;
                ArticleManager.getInstance().deleteCachedArticle(articlebookmark.article);
            }
        } while(true);
    }

    private List items;
}
