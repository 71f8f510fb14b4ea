/*
 * Background task that fills the PDF activity's flaggedArticles map with read flags from the bound
 * merkzettel service, one for each ArticleObject annotated on the ids returned by
 * getDistArticleIds. It does nothing while the service is not connected, and it always ends by
 * calling scheduleDelayed(10) on the activity.
 */
package com.obnomex.mol;

import android.os.AsyncTask;

import com.obnomex.p4p.media.ArticleObject;
import com.obnomex.p4p.media.PageSource;

import java.util.List;

final class LoadFeaturesTask extends AsyncTask {

    final PdfActivity activity;

    LoadFeaturesTask (PdfActivity activity) {
        super();
        this.activity = activity;
    }

    private Void loadFeatures() {
        // Any failure, for example a failing service call, ends the loops silently; entries
        // already put stay in the map.
        try {
            // PdfServiceConnection sets the service when it connects and sets it back to null when
            // it disconnects.
            if (activity.merkzettelService != null) {
                int[] distArticleIds = activity.getDistArticleIds();

                for (int i = 0; i < distArticleIds.length; i++) {
                    List<PageSource> sources = PdfActivity.getAnnotations(distArticleIds[i]);

                    if (sources != null) {
                        for (int j = 0; j < sources.size(); j++) {
                            PageSource src = sources.get(j);

                            // Only ArticleObject sources carry an article id; other PageSource
                            // kinds are skipped.
                            if (src instanceof ArticleObject) {
                                ArticleObject reference = (ArticleObject) src;

                                boolean flag = activity.merkzettelService.isRead(reference.getArticleId());

                                activity.flaggedArticles.put(reference.getArticleId(), flag);
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) { }

        return null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadFeatures();
    }

    @Override
    protected void onPostExecute(Object result) {
        // Runs on the UI thread after the background work, even when the loops stopped early.
        activity.scheduleDelayed(10);
    }

}
