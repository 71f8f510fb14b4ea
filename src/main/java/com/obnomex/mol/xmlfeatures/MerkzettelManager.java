/*
 * Holds a lazily created singleton that prepares articles, reads the global search URL from the
 * app's main JSON, and starts article loading in the background.
 */
package com.obnomex.mol.xmlfeatures;

import android.os.AsyncTask;
import android.os.Build;

import com.obnomex.p4p.App;

public final class MerkzettelManager {

    /**
     * Returns null until init has run.
     */
    public static MerkzettelManager getInstance() {
        return instance;
    }

    /**
     * Creates the manager once.
     */
    public static synchronized MerkzettelManager init() {
        if (instance == null) {
            instance = new MerkzettelManager();
        }
        return instance;
    }

    void prepareArticle(Article article) {
        article.prepare();
    }

    static String getGlobalSearchUrl() {
        // Null when the app, its state or its main JSON is missing; otherwise the GlobalSearch
        // property, which may itself be null.
        return App.getInstance() != null && App.getInstance().getState() != null && App.getInstance().getState().getMainJson() != null
                ? (String) App.getInstance().getState().getMainJson().getProperties().get("GlobalSearch") : null;
    }

    public final void startSync(String s, ArticlesCallback articlescallback, String s1, String s2) {
        ArticleLoadTask articleloadtask = new ArticleLoadTask(this, articlescallback, s, s1, s2);
        // From API 11 the task runs on the shared thread pool so it can overlap other AsyncTasks;
        // older releases use plain execute.
        if (Build.VERSION.SDK_INT >= 11) {
            articleloadtask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            return;
        } else {
            articleloadtask.execute(new String[0]);
            return;
        }
    }

    private static MerkzettelManager instance = null;
}
