/*
 * Runs a global article search for a phrase, optionally narrowed by a place id and a category, and
 * turns the JSON array it gets back into Article objects. searchArticles can be called directly on
 * the caller's thread, as ThemeManager.fetchThemes does. It can also run through execute, and then
 * onPostExecute hands the list, or null on failure, to the ArticlesCallback. Each article is
 * prepared by the MerkzettelManager, and those whose content ArticleManager cannot supply are sent
 * in one batch update request.
 */
package com.obnomex.mol.xmlfeatures;

import android.os.AsyncTask;

import com.obnomex.p4p.App;
import com.obnomex.p4p.ServiceResponse;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.HttpResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class ArticleLoadTask extends AsyncTask<String, Void, ServiceResponse<List<Article>>> {

    final MerkzettelManager manager;
    private ArticlesCallback callback;
    private String phrase;
    private String placeId;
    private String category;

    public ArticleLoadTask(MerkzettelManager manager, ArticlesCallback callback, String phrase, String placeId, String category) {
        this.manager = manager;
        this.callback = callback;
        this.phrase = phrase;
        this.placeId = placeId;
        this.category = category;
    }

    /**
     * Asks for at most 100 hits; a null or empty place id or category is left out of the request
     * rather than sent blank.
     */
    ServiceResponse<List<Article>> searchArticles() {
        String urlOverview = MerkzettelManager.getGlobalSearchUrl();
        Map<String, String> params;
        try {
            params = new HashMap<String, String>();
            params.put("application_id", App.getInstance().getState().getMainJson().getAppId() + "");
            params.put("phrase", phrase);
            params.put("limit", "100");
            if (placeId != null && placeId.length() > 0) {
                params.put("pdf_place_id", placeId);
            }
            if (category != null && category.length() > 0) {
                params.put("category", category);
            }
        } catch (Throwable t) {
            // If reading the app id or building the parameters throws, no request is made and null
            // is returned.
            urlOverview = null;
            params = null;
        }

        ServiceResponse<List<Article>> response = null;
        if (urlOverview != null && params != null) {
            response = new ServiceResponse<List<Article>>();
            try {
                HttpResult<String> result = HttpHelper.fetchWithParamsDefault(urlOverview, params);
                if (result.isHttpOk()) {
                    String str = result.getBody();
                    JSONArray arts = new JSONArray(str);
                    response.payload = new ArrayList();
                    List<Article> toFetchDetails = new ArrayList<Article>();
                    for (int z = 0; z < arts.length(); z++) {
                        JSONObject a = arts.getJSONObject(z);
                        // Missing ids or page default to -1, and the article is still created and
                        // returned.
                        int id = a.optInt("document_id", -1);
                        int pgid = a.optInt("article_id", -1);
                        int page = a.optInt("page", -1);
                        Article art = new Article(pgid, id, page);
                        manager.prepareArticle(art);

                        // Articles without content are queued, and fetchUpdates is called once
                        // after the loop for the whole batch, even when the batch is empty.
                        if (!ArticleManager.getInstance().ensureContent(art, false)) {
                            toFetchDetails.add(art);
                        }
                        response.payload.add(art);
                    }
                    ArticleManager.getInstance().fetchUpdates(toFetchDetails, false);
                } else {
                    // On a non-OK HTTP status the payload stays null.
                    response.success = false;
                }
            } catch (Exception e) {
                response.success = false;
                response.payload = null;
            }
        }
        return response;
    }

    @Override
    protected final ServiceResponse<List<Article>> doInBackground(String... params) {
        return searchArticles();
    }

    @Override
    protected final void onPostExecute(ServiceResponse<List<Article>> response) {
        super.onPostExecute(response);
        if (callback != null) {
            // The callback gets null both on failure and when no request was made; an empty list
            // means the search ran and found nothing.
            callback.onArticlesLoaded(response != null ? response.payload : null);
        }
    }
}
