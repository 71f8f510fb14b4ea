/*
 * Sends bookmark deletions to the bookmarks service as a comma-separated list of server ids and
 * reports the outcome to the owning BookmarkManager. Before the background work, onPreExecute
 * deletes the cached article of each article bookmark. Under the owner's lock, performRemove
 * resolves ids for the stored removal queue and for the newly passed bookmarks, using the server
 * list kept in "platformItems". It then persists the grown queue, posts the request and clears the
 * queue only on an "ok" status. onPostExecute reports true to onSyncFinished only when the payload
 * is Boolean true.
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RemoveBookmarksTask extends AsyncTask {
    final BookmarkManager owner;

    /**
     * Copies the collection into its own list; a null or empty collection leaves the list empty,
     * so only the stored queue is processed.
     */
    public RemoveBookmarksTask(BookmarkManager bookmarkmanager, Collection collection) {
        super();
        items = new ArrayList();
        owner = bookmarkmanager;
        if(collection != null && collection.size() > 0)
            items.addAll(collection);
    }

    /**
     * Returns null when settings, url or account id are missing or when no id resolves. Otherwise
     * the payload is true on "ok", false on another status and null after an exception.
     */
    private ServiceResponse performRemove() {
        if(DeviceSettings.getInstance() == null) {
            Log.d("Merkzettel", "performRemoveMerkzettels no settings");
            return null;
        }
        String url = BookmarkManager.getBookmarksUrl();
        String appId = DeviceSettings.getInstance().getAccountId();
        if(url == null || url.length() == 0 || appId == null || appId.length() == 0) {
            Log.d("Merkzettel", "performRemoveMerkzettels no appid");
            return null;
        }
        String ids;
        JSONArray platformItems;
        SharedPreferences sharedpreferences;
        // Reads and writes of the removal queue happen under the owner's lock, so the queue cannot
        // change between resolving ids and saving it.
        synchronized(owner) {
            JSONArray queue = BookmarkManager.getItemsToRemove();
            sharedpreferences = BookmarkManager.appContext.getSharedPreferences("Merkzettels", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
            // platformItems is the server list that UpdateBookmarksTask stores. A missing or
            // unparsable value leaves it null, so queued entries without their own id cannot be
            // resolved.
            String platformJson = sharedpreferences.getString("platformItems", null);
            platformItems = null;
            if(platformJson != null) {
                try {
                    platformItems = new JSONArray(platformJson);
                }
                catch(JSONException jsonexception) { }
            }
            ids = "";
            for(int i = 0; i < queue.length(); i++) {
                JSONObject item = queue.optJSONObject(i);
                Integer id = Integer.valueOf(item.optInt("id", -1));
                // A queued entry without an id is matched against the server list by document,
                // page and article, and the first match supplies the id.
                if(id.intValue() == -1 && platformItems != null) {
                    int j = 0;
                    do {
                        if(j >= platformItems.length())
                            break;
                        JSONObject platformItem = platformItems.optJSONObject(j);
                        if(platformItem != null && platformItem.optInt("document") == item.optInt("document") && platformItem.optInt("page") == item.optInt("page") && platformItem.optInt("article") == item.optInt("article")) {
                            id = Integer.valueOf(platformItem.optInt("id", -1));
                            break;
                        }
                        j++;
                    } while(true);
                }
                // Every resolved id ends with a comma, so ids 7 and 12 give "7,12,". Entries that
                // stay at -1 are left out of the request but remain in the queue.
                if(id.intValue() != -1) {
                    ids = ids + id.toString() + ",";
                }
            }

            if(items != null) {
                for(int k = 0; k < items.size(); k++) {
                    CacheItem cacheitem = (CacheItem)items.get(k);
                    Integer noId = Integer.valueOf(-1);
                    int documentId = cacheitem.getSubId();
                    int page = cacheitem.getPageNumber();
                    int articleId = 0;
                    // Non-article bookmarks use article 0, which equals optInt's default when a
                    // stored entry has no article field.
                    if(cacheitem instanceof ArticleBookmark)
                        articleId = ((ArticleBookmark)cacheitem).articleId;
                    boolean queued = false;
                    int k1 = 0;
                    // A bookmark already in the queue keeps platformId at -1, so its id, already
                    // taken from the queue above, is not added twice.
                    do {
                        if(k1 >= queue.length())
                            break;
                        JSONObject queuedItem = queue.optJSONObject(k1);
                        if(documentId == queuedItem.optInt("document") && page == queuedItem.optInt("page") && articleId == queuedItem.optInt("article")) {
                            queued = true;
                            break;
                        }
                        k1++;
                    } while(true);
                    Integer platformId = noId;
                    if(platformItems != null && !queued) {
                        for(int l1 = 0; l1 < platformItems.length(); l1++) {
                            JSONObject platformItem = platformItems.optJSONObject(l1);
                            if(platformItem != null && platformItem.optInt("document") == documentId && platformItem.optInt("page") == page && platformItem.optInt("article") == articleId) {
                                platformId = Integer.valueOf(platformItem.optInt("id", -1));
                                break;
                            }
                        }
                    }
                    // Only bookmarks the server list contains get an id and a queue entry; a
                    // bookmark with no match there is neither sent nor queued.
                    if(platformId.intValue() != -1) {
                        ids = ids + platformId.toString() + ",";
                        queue.put(BookmarkManager.bookmarkToJson(cacheitem));
                    }
                }

            }
            // With nothing to send, the queue is cleared (putString with null removes the key).
            // Returning null makes the owner hear of failure.
            if(ids.length() == 0) {
                Log.d("Merkzettel", "performRemoveMerkzettels no items to remove");
                android.content.SharedPreferences.Editor editor1 = sharedpreferences.edit();
                editor1.putString("itemsToRemove", null);
                editor1.commit();
                return null;
            }
            // The queue is saved before the request so that it survives a failed or interrupted
            // call and can be sent again.
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString("itemsToRemove", queue.toString());
            editor.commit();
        }
        String idList = ids;
        // Removes the trailing comma; safe here because ids is never empty at this point.
        String idsToRemove = idList.substring(0, -1 + idList.length());
        // For example, "7,12," becomes the parameter ids=7,12, sent with action=del and the
        // account id as appid.
        HashMap hashmap = new HashMap();
        hashmap.put("action", "del");
        hashmap.put("appid", appId);
        hashmap.put("ids", idsToRemove);
        Log.d("Merkzettel", (new StringBuilder("performRemoveMerkzettels idsToRemoveString ")).append(idsToRemove).toString());
        ServiceResponse result;
        if(url != null) {
            Log.d("Merkzettel", (new StringBuilder("remove url ")).append(url).toString());
            ServiceResponse serviceresponse = new ServiceResponse();
            try {
                HttpResult httpresult = HttpHelper.fetchWithParamsDefault(url, hashmap);
                if(httpresult.isHttpOk()) {
                    String body = (String)httpresult.getBody();
                    Log.d("Merkzettel", (new StringBuilder("correct response ")).append(body).toString());
                    // A non-JSON body or a missing status throws, and the catch below turns that
                    // into an unsuccessful response.
                    String status = (new JSONObject(body)).getString("status");
                    if(status.equalsIgnoreCase("ok")) {
                        serviceresponse.payload = Boolean.valueOf(true);
                        synchronized(owner) {
                            sharedpreferences = BookmarkManager.appContext.getSharedPreferences("Merkzettels", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
                            android.content.SharedPreferences.Editor editor2 = sharedpreferences.edit();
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
            result = serviceresponse;
        } else {
            result = null;
        }
        return result;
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
