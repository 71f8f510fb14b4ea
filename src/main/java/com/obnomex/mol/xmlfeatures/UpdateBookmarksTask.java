package com.obnomex.mol.xmlfeatures;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import com.obnomex.events.Events;
import com.obnomex.mol.MOLApp;
import com.obnomex.p4p.DeviceSettings;
import com.obnomex.p4p.ServiceResponse;
import com.obnomex.p4p.billing.Issue;
import com.obnomex.p4p.billing.ProductGroup;
import com.obnomex.p4p.cache.CacheItem;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.HttpResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the server bookmark list, stores it as platform items, registers unknown issues and adds
 * missing local bookmarks.
 */
final class UpdateBookmarksTask extends AsyncTask {
    final BookmarkManager owner;

    private UpdateBookmarksTask(BookmarkManager bookmarkmanager) {
        super();
        owner = bookmarkmanager;
    }

    // Package-visible entry point used by BookmarkManager
    UpdateBookmarksTask(BookmarkManager bookmarkmanager, byte ignored) {
        this(bookmarkmanager);
    }

    private ServiceResponse performUpdate() {
        // Without a local bookmark list nothing is fetched.
        if(owner.items != null) {
            if(DeviceSettings.getInstance() == null) {
                Log.d("Merkzettel", "performUpdate no settings");
                return null;
            }
            String s = BookmarkManager.getBookmarksUrl();
            String s1 = DeviceSettings.getInstance().getAccountId();
            if(s == null || s.length() == 0 || s1 == null || s1.length() == 0) {
                return null;
            }
            String s2 = null;
            try {
                // Builds the list URL as "<server>?action=list&appid=<id>&v=2".
                s2 = String.format((new StringBuilder()).append("%s?action=list").append("&appid=%s").append("&v=").append(2).toString(), new Object[] {
                    s, s1
                });
            }
            catch(Throwable throwable) { }
            ServiceResponse serviceresponse2;
            if(s2 != null) {
                Log.d("Merkzettel", (new StringBuilder("update url ")).append(s2).toString());
                ServiceResponse serviceresponse = new ServiceResponse();
                try {
                    HttpResult httpresult = HttpHelper.fetchDefault(s2);
                    if(httpresult.isHttpOk()) {
                        String s3 = (String)httpresult.getBody();
                        Log.d("Merkzettel", (new StringBuilder("correct response ")).append(s3).toString());
                        // A body not starting with '[' clears the stored platform items and counts
                        // as failure, but local merging below still runs on the stored items.
                        if(s3.trim().charAt(0) != '[') {
                            android.content.SharedPreferences sharedpreferences2 = BookmarkManager.appContext.getSharedPreferences("Merkzettels", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
                            android.content.SharedPreferences.Editor editor1 = sharedpreferences2.edit();
                            editor1.putString("platformItems", "");
                            editor1.commit();
                            serviceresponse.payload = Boolean.valueOf(false);
                        } else {
                            JSONArray jsonarray = new JSONArray();
                            JSONArray jsonarray1 = new JSONArray(s3);
                            SparseArray sparsearray = new SparseArray();
                            int i = 0;
                            do {
                                if(i >= jsonarray1.length())
                                    break;
                                JSONObject jsonobject = jsonarray1.optJSONObject(i);
                                if(jsonobject != null) {
                                    // Each issue object holds its bookmarks under "mz"; they are
                                    // removed from it so each bookmark can carry the issue without
                                    // nesting itself.
                                    JSONArray jsonarray2 = jsonobject.getJSONArray("mz");
                                    jsonobject.remove("mz");
                                    int j = jsonobject.optInt("id");
                                    int k = jsonobject.optInt("groupId");
                                    Issue issue = null;
                                    if(MOLApp.getInstance() != null && MOLApp.getInstance().getState() != null && MOLApp.getInstance().getState().getPlacesJson() != null) {
                                        ProductGroup productgroup = MOLApp.getInstance().getState().getPlacesJson().getGroupById(k);
                                        if(productgroup != null) {
                                            issue = productgroup.documentById(j);
                                            // Issues unknown to their product group are parsed
                                            // from the response and collected per group id.
                                            if(issue == null) {
                                                Log.d("Merkzettel", (new StringBuilder("not found issue ")).append(j).append(" ").append(k).toString());
                                                try {
                                                    issue = IssueListCache.parseIssue(jsonobject, productgroup, MOLApp.getInstance().getState().getPlacesJson());
                                                    if(issue != null) {
                                                        Object obj = (List)sparsearray.get(k);
                                                        if(obj == null)
                                                            obj = new ArrayList();
                                                        ((List) (obj)).add(issue);
                                                        sparsearray.put(k, obj);
                                                    }
                                                }
                                                catch(Throwable throwable1) {
                                                    Log.e("Merkzettel", (new StringBuilder("EX ")).append(throwable1).toString());
                                                }
                                            }
                                        }
                                    }
                                    for(int l = 0; l < jsonarray2.length(); l++) {
                                        JSONObject jsonobject1 = jsonarray2.optJSONObject(l);
                                        // Each bookmark gets its issue object and its document id.
                                        jsonobject1.put("issueDict", jsonobject);
                                        jsonobject1.put("document", j);
                                        jsonarray.put(jsonobject1);
                                    }

                                }
                                i++;
                            } while(true);
                            if(sparsearray.size() > 0) {
                                Log.d("Merkzettel", (new StringBuilder("historicalDocsMap ")).append(sparsearray.toString()).toString());
                                for(int i1 = 0; i1 < sparsearray.size(); i1++) {
                                    int j1 = sparsearray.keyAt(i1);
                                    List list = (List)sparsearray.get(j1);
                                    if(list != null && list.size() > 0)
                                        MOLApp.getInstance().getXmlFeatures().addIssues(list, j1);
                                }

                                // Newly found issues are saved and the app state finished only
                                // when any were added.
                                MOLApp.getInstance().getXmlFeatures().save();
                                MOLApp.getInstance().finishState(MOLApp.getInstance().getState());
                            }
                            serviceresponse.payload = Boolean.valueOf(true);
                            android.content.SharedPreferences sharedpreferences = BookmarkManager.appContext.getSharedPreferences("Merkzettels", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
                            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
                            editor.putString("platformItems", jsonarray.toString());
                            editor.commit();
                        }
                        JSONArray jsonarray3 = owner.getPlatformItems();
                        if(jsonarray3 != null) {
                            Log.d("Merkzettel", (new StringBuilder("storedArray ")).append(jsonarray3).toString());
                            List list1 = new ArrayList();
                            // Bookmarks missing locally are created from platform items while
                            // holding the bookmark list's lock.
                            synchronized(owner.items) {
                                for(int k1 = 0; k1 < jsonarray3.length(); k1++) {
                                    JSONObject jsonobject2 = jsonarray3.optJSONObject(k1);
                                    if(jsonobject2 != null) {
                                        int l1 = jsonobject2.optInt("article");
                                        int i2 = jsonobject2.optInt("document");
                                        int j2 = jsonobject2.optInt("page");
                                        boolean flag = false;
                                        Iterator iterator = owner.items.iterator();
                                        do {
                                            if(!iterator.hasNext())
                                                break;
                                            CacheItem cacheitem = (CacheItem)iterator.next();
                                            int k2 = cacheitem.getSubId();
                                            int l2 = cacheitem.getPageNumber();
                                            int i3 = 0;
                                            if(cacheitem instanceof ArticleBookmark)
                                                i3 = ((ArticleBookmark)cacheitem).articleId;
                                            // Local and platform bookmarks match by document, page
                                            // and article; non-article bookmarks match article 0.
                                            if(i2 == k2 && l1 == i3 && j2 == l2) {
                                                flag = true;
                                                break;
                                            }
                                        } while(true);
                                        if(!flag) {
                                            CacheItem cacheitem1 = owner.createBookmark(jsonobject2);
                                            if(cacheitem1 != null)
                                                list1.add(cacheitem1);
                                        }
                                    }
                                }

                                if(list1.size() > 0) {
                                    Log.d("Merkzettel", (new StringBuilder("newItems ")).append(list1.toString()).toString());
                                    owner.items.addAll(list1);
                                }
                            }
                        }
                        owner.onChanged();
                    } else {
                        Log.d("Merkzettel", "error in getting response");
                        serviceresponse.success = false;
                    }
                }
                catch(Exception exception) {
                    Log.d("Merkzettel", exception.getMessage(), exception);
                    serviceresponse.success = false;
                    serviceresponse.payload = null;
                }
                serviceresponse2 = serviceresponse;
            } else {
                serviceresponse2 = null;
            }
            return serviceresponse2;
        } else {
            return null;
        }
    }

    @Override
    protected final Object doInBackground(Object aobj[]) {
        return performUpdate();
    }

    @Override
    protected final void onPostExecute(Object obj) {
        ServiceResponse serviceresponse = (ServiceResponse)obj;
        if(serviceresponse == null || !serviceresponse.success || serviceresponse.payload == null || !((Boolean)serviceresponse.payload).booleanValue())
            Events.post("EvMerkzettelUpdateFailed", (Object) null);
        Events.post("EvMerkzettelUpdated", (Object) null);
        owner.syncTask = null;
    }
}
