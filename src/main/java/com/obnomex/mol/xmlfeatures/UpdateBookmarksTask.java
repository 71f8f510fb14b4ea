/*
 * Fetches the server's bookmark list, stores it as "platformItems" in shared preferences, and
 * merges any bookmark missing locally into the owning BookmarkManager's items. The list arrives as
 * issues, each carrying its marks under "mz". The marks are flattened into one array with their
 * issue and document id attached. Issues unknown to their product group are added to the XML
 * features and saved. When the task ends, events announce the update and, on failure, an
 * update-failed event, and the owner's syncTask is cleared.
 */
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

    /**
     * Returns null without a request when the owner has no item list, settings are absent, url or
     * account id is empty, or the list url cannot be built.
     */
    private ServiceResponse performUpdate() {
        if(owner.items != null) {
            if(DeviceSettings.getInstance() == null) {
                Log.d("Merkzettel", "performUpdate no settings");
                return null;
            }
            String url = BookmarkManager.getBookmarksUrl();
            String appId = DeviceSettings.getInstance().getAccountId();
            if(url == null || url.length() == 0 || appId == null || appId.length() == 0) {
                return null;
            }
            String listUrl = null;
            try {
                // Builds the list url as the base url followed by ?action=list&appid=<account
                // id>&v=2.
                listUrl = String.format((new StringBuilder()).append("%s?action=list").append("&appid=%s").append("&v=").append(2).toString(), new Object[] {
                    url, appId
                });
            }
            catch(Throwable throwable) { }
            ServiceResponse result;
            if(listUrl != null) {
                Log.d("Merkzettel", (new StringBuilder("update url ")).append(listUrl).toString());
                ServiceResponse serviceresponse = new ServiceResponse();
                try {
                    HttpResult httpresult = HttpHelper.fetchDefault(listUrl);
                    if(httpresult.isHttpOk()) {
                        String body = (String)httpresult.getBody();
                        Log.d("Merkzettel", (new StringBuilder("correct response ")).append(body).toString());
                        // A body that does not start with '[' is not a list, so the stored server
                        // list becomes an empty string and the payload is false. An empty body
                        // makes charAt throw, which the catch turns into an unsuccessful response.
                        if(body.trim().charAt(0) != '[') {
                            android.content.SharedPreferences sharedpreferences2 = BookmarkManager.appContext.getSharedPreferences("Merkzettels", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
                            android.content.SharedPreferences.Editor editor1 = sharedpreferences2.edit();
                            editor1.putString("platformItems", "");
                            editor1.commit();
                            serviceresponse.payload = Boolean.valueOf(false);
                        } else {
                            JSONArray platformItems = new JSONArray();
                            JSONArray issues = new JSONArray(body);
                            SparseArray unknownIssues = new SparseArray();
                            int i = 0;
                            do {
                                if(i >= issues.length())
                                    break;
                                JSONObject issueJson = issues.optJSONObject(i);
                                if(issueJson != null) {
                                    // getJSONArray throws when an issue has no mz array, which
                                    // aborts the whole update through the catch below.
                                    JSONArray marks = issueJson.getJSONArray("mz");
                                    // Removing mz before attaching issueJson to each mark keeps
                                    // the stored marks from nesting their own list.
                                    issueJson.remove("mz");
                                    int documentId = issueJson.optInt("id");
                                    int groupId = issueJson.optInt("groupId");
                                    Issue issue = null;
                                    if(MOLApp.getInstance() != null && MOLApp.getInstance().getState() != null && MOLApp.getInstance().getState().getPlacesJson() != null) {
                                        ProductGroup productgroup = MOLApp.getInstance().getState().getPlacesJson().getGroupById(groupId);
                                        if(productgroup != null) {
                                            issue = productgroup.documentById(documentId);
                                            // An issue the group does not know is parsed from the
                                            // server JSON and collected per group id, so each
                                            // group's list can be added in one call.
                                            if(issue == null) {
                                                Log.d("Merkzettel", (new StringBuilder("not found issue ")).append(documentId).append(" ").append(groupId).toString());
                                                try {
                                                    issue = IssueListCache.parseIssue(issueJson, productgroup, MOLApp.getInstance().getState().getPlacesJson());
                                                    if(issue != null) {
                                                        Object groupIssues = (List)unknownIssues.get(groupId);
                                                        if(groupIssues == null)
                                                            groupIssues = new ArrayList();
                                                        ((List) (groupIssues)).add(issue);
                                                        unknownIssues.put(groupId, groupIssues);
                                                    }
                                                }
                                                catch(Throwable throwable1) {
                                                    Log.e("Merkzettel", (new StringBuilder("EX ")).append(throwable1).toString());
                                                }
                                            }
                                        }
                                    }
                                    // Each mark gets the issue JSON and the document id, so later
                                    // lookups can match by document, page and article without the
                                    // surrounding issue.
                                    for(int l = 0; l < marks.length(); l++) {
                                        JSONObject mark = marks.optJSONObject(l);
                                        mark.put("issueDict", issueJson);
                                        mark.put("document", documentId);
                                        platformItems.put(mark);
                                    }

                                }
                                i++;
                            } while(true);
                            // Only when new issues were found are they added per group, saved, and
                            // the current state finished.
                            if(unknownIssues.size() > 0) {
                                Log.d("Merkzettel", (new StringBuilder("historicalDocsMap ")).append(unknownIssues.toString()).toString());
                                for(int index = 0; index < unknownIssues.size(); index++) {
                                    int key = unknownIssues.keyAt(index);
                                    List list = (List)unknownIssues.get(key);
                                    if(list != null && list.size() > 0)
                                        MOLApp.getInstance().getXmlFeatures().addIssues(list, key);
                                }

                                MOLApp.getInstance().getXmlFeatures().save();
                                MOLApp.getInstance().finishState(MOLApp.getInstance().getState());
                            }
                            serviceresponse.payload = Boolean.valueOf(true);
                            android.content.SharedPreferences sharedpreferences = BookmarkManager.appContext.getSharedPreferences("Merkzettels", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
                            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
                            // The flattened list replaces the stored server list, which
                            // RemoveBookmarksTask uses to resolve ids.
                            editor.putString("platformItems", platformItems.toString());
                            editor.commit();
                        }
                        // Runs for both the list and the non-list body, reading whatever
                        // getPlatformItems returns after the writes above.
                        JSONArray storedItems = owner.getPlatformItems();
                        if(storedItems != null) {
                            Log.d("Merkzettel", (new StringBuilder("storedArray ")).append(storedItems).toString());
                            List list1 = new ArrayList();
                            // Locked on the item list so that the scan and the addAll see no
                            // concurrent change from other code locking the same list.
                            synchronized(owner.items) {
                                for(int k1 = 0; k1 < storedItems.length(); k1++) {
                                    JSONObject storedItem = storedItems.optJSONObject(k1);
                                    if(storedItem != null) {
                                        int articleId = storedItem.optInt("article");
                                        int documentId = storedItem.optInt("document");
                                        int page = storedItem.optInt("page");
                                        boolean found = false;
                                        Iterator iterator = owner.items.iterator();
                                        do {
                                            if(!iterator.hasNext())
                                                break;
                                            CacheItem cacheitem = (CacheItem)iterator.next();
                                            int localDocumentId = cacheitem.getSubId();
                                            int localPage = cacheitem.getPageNumber();
                                            int localArticleId = 0;
                                            if(cacheitem instanceof ArticleBookmark)
                                                localArticleId = ((ArticleBookmark)cacheitem).articleId;
                                            // Matches on document from getSubId, page, and article
                                            // id, with 0 standing for non-article bookmarks.
                                            if(documentId == localDocumentId && articleId == localArticleId && page == localPage) {
                                                found = true;
                                                break;
                                            }
                                        } while(true);
                                        // Server entries with no local match become new bookmarks
                                        // through createBookmark. Null results are skipped, and
                                        // the rest are appended in one addAll.
                                        if(!found) {
                                            CacheItem created = owner.createBookmark(storedItem);
                                            if(created != null)
                                                list1.add(created);
                                        }
                                    }
                                }

                                if(list1.size() > 0) {
                                    Log.d("Merkzettel", (new StringBuilder("newItems ")).append(list1.toString()).toString());
                                    owner.items.addAll(list1);
                                }
                            }
                        }
                        // Called after every HTTP-ok response, including one with a non-list body.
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
                result = serviceresponse;
            } else {
                result = null;
            }
            return result;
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
        // The failed event is posted unless the response is non-null, marked successful and
        // carries a true payload; the updated event follows in every case.
        if(serviceresponse == null || !serviceresponse.success || serviceresponse.payload == null || !((Boolean)serviceresponse.payload).booleanValue())
            Events.post("EvMerkzettelUpdateFailed", (Object) null);
        Events.post("EvMerkzettelUpdated", (Object) null);
        // Drops the owner's reference to this finished task.
        owner.syncTask = null;
    }
}
