/*
 * Background task that asks the server's "Articles" URL for the text of a batch of articles and
 * applies the answer. Document and article ids travel as one JSON form parameter; each element of
 * a JSON array reply is merged over the matching article's toJson wrapper, saved through the
 * manager's JSON cache and set on the article, all on the worker thread. onPostExecute then posts
 * EvArticlesUpdated for an array reply or EvArticlesUpdateFailed otherwise, with the article list.
 */
package com.obnomex.mol.xmlfeatures;

import android.os.AsyncTask;
import android.util.Log;

import com.obnomex.events.Events;
import com.obnomex.p4p.App;
import com.obnomex.p4p.ServiceResponse;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.HttpResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class ArticleUpdateTask extends AsyncTask<Void, Void, ServiceResponse<Boolean>> {
	private List<Article> articles = null;
	final ArticleManager manager;

	public ArticleUpdateTask(final ArticleManager manager, List<Article> articles) {
		this.manager = manager;
		this.articles = articles;
	}

	/**
	 * Returns null when the list is null or empty or no "Articles" URL is configured, which
	 * onPostExecute treats as failure. The parameter looks like
	 * {"articles":[{"document":5,"article":12}]}.
	 */
	private ServiceResponse<Boolean> requestUpdates() {
		ServiceResponse<Boolean> result = null;
		if (articles != null) {
			String url = null;
			
			if (App.getInstance() != null && App.getInstance().getState() != null && App.getInstance().getState().getMainJson() != null) {
			  url = (String) App.getInstance().getState().getMainJson().getUrls().get("Articles");
			}
			
			HashMap<String, String> urlParams = null;
			try {
				JSONArray array = new JSONArray();
				for (int i = 0; i < articles.size(); i++) {			
					JSONObject json = new JSONObject();
					json.put("document", articles.get(i).getDocumentId());
					json.put("article", articles.get(i).getArticleId());
					array.put(json);
				}

				if (array.length() > 0) {
					JSONObject jsonWrapper = new JSONObject();
					jsonWrapper.put("articles", array);
					urlParams = new HashMap<String, String>();
					urlParams.put("articles", jsonWrapper.toString());
				}
			}
			catch (Throwable thr) {
			}
			
			if (url != null && urlParams != null) {
				Log.d("ArticleManager", "updateArticles url " + url + " content " + urlParams.toString());
				
				result = new ServiceResponse<Boolean>();
				try {
					HttpResult<String> response = HttpHelper.fetchWithParamsDefault(url, urlParams);
					if (response.isHttpOk()) {
						String str = response.getBody();
						Log.d("ArticleManager", "correct response " + str);
	
						// Only a reply whose first non-blank character is '[' counts as success;
						// an object gives payload null, and an empty body throws and is caught
						// below as a failure.
						if (str.trim().charAt(0) == '[') {
							result.payload = true;
							// merge the returned fields into the matching articles
							JSONArray arr = new JSONArray(str);
							for (int i = 0; i < arr.length(); i++) {
								JSONObject json1 = arr.getJSONObject(i);
								int artId = json1.optInt("articleId", -1);
								// Every article in the list with this id receives the element,
								// since the loop does not stop at the first match.
								for (Article article : articles) {
									if (article.getArticleId() == artId) {
										
										JSONObject cont = article.toJson();
										
										
										for (Iterator<String> it = json1.keys(); it.hasNext();) {
											String key = it.next();
											// Reply keys overwrite the local ones, so a returned
											// "content" replaces the old content while keys the
											// reply lacks keep their local values.
											cont.put(key, json1.get(key));
										}
										
										manager.cacheArticleJson(article, cont);
										article.setContent(cont);
									}
								}
							}
						}
						else {
							result.payload = null; 
						}
					}
					else {
						Log.d("ArticleManager", "error in getting response");
						result.success = false;
					}
				}
				catch (Exception e) {
					Log.d("ArticleManager", e.getMessage(), e);
					result.success = false;
					result.payload = null;
				}
			}
		}
		return result;
	}

	@Override
	protected final ServiceResponse<Boolean> doInBackground(Void... params) {
		return requestUpdates();
	}

	@Override
	protected final void onPostExecute(ServiceResponse<Boolean> result) {
		super.onPostExecute(result);
		
		// payload is true only after an array reply was parsed without an exception.
		if (result != null && result.payload != null && result.payload) {
			Log.d("ArticleManager", "notifyArticleUpdatedListeners " + articles.toString());
			Events.post("EvArticlesUpdated", articles);

			synchronized (manager.articleReadListeners) {
				List<ArticleReadListener> list = new ArrayList<ArticleReadListener>();
				for (final ArticleReadListener list1 : manager.articleReadListeners.keySet()) {
					list.add(list1);
				}
				
				for (final ArticleReadListener list1 : list) {
					for (final Article a : articles) {
					}
				}
			}
		}
		else {
			Log.d("ArticleManager", "notifyArticleUpdatedListeners " + articles.toString());
			Events.post("EvArticlesUpdateFailed", articles);

			synchronized (manager.articleReadListeners) {
				List<ArticleReadListener> list = new ArrayList<ArticleReadListener>();
				for (final ArticleReadListener list1 : manager.articleReadListeners.keySet()) {
					list.add(list1);
				}
				
				for (final ArticleReadListener list1 : list) {
					for (final Article a : articles) {
					}
				}
			}
		
		}
	}
}
