/*
 * Keeps the process-wide list of monitored themes, mirrored to a ".themes" file, and talks to the
 * topic monitor service named by the app's "TopicMonitor" parameter. getInstance returns null
 * until init has run. fetchThemes downloads the list and merges each theme with its previous
 * version. It runs an article search per theme on the same thread, then swaps in the new list and
 * saves it. The add and delete tasks call back into fetchThemes, saveThemes and the shared list.
 * Refresh listeners are held weakly, so one that is no longer referenced elsewhere drops out
 * without being removed.
 */
package com.obnomex.mol.xmlfeatures;

import com.obnomex.p4p.App;
import com.obnomex.p4p.DeviceSettings;
import com.obnomex.p4p.ServiceResponse;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.HttpResult;
import com.obnomex.util.gui.LoadCallback;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ThemeManager {

    private static boolean DEBUG = true;

    private static ThemeManager instance = null;

    public static ThemeManager getInstance() {
        return instance;
    }

    private File themesFile;

    /**
     * Package-visible so the tasks can change it; writers lock on the manager. fetchThemes
     * replaces the list object, so a reference taken earlier from getThemes no longer reflects
     * later fetches.
     */
    List<Theme> themes;

    /**
     * Only the keys are used; callers lock on the map itself when adding or iterating.
     */
    WeakHashMap<RefreshListener, Void> listeners;

    private ThemeManager(File directory) {
        themesFile = directory;
        themes = new ArrayList<Theme>();
        listeners = new WeakHashMap<RefreshListener, Void>();
        loadThemes();
    }

    /**
     * Creates the manager once; the ".themes" file lives in the directory.
     */
    public static synchronized ThemeManager init(File directory) {
        // A second call, even with another directory, returns the first manager.
        if (instance == null) {
            instance = new ThemeManager(directory);
        }
        return instance;
    }

    /**
     * Reads ".themes" as saveThemes writes it; a missing or broken file leaves the list empty.
     */
    private void loadThemes() {
        DataInputStream in = null;
        try {
            File file = new File(themesFile, ".themes");
            if (file.exists()) {
                in = new DataInputStream(new FileInputStream(file));
                // The file holds a count followed by that many Theme records.
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    themes.add(new Theme(in));
                }
            }
        } catch (Throwable e) {

        } finally {
            try {
                in.close();
            } catch (Throwable t) {

            }
        }
    }

    /**
     * Overwrites the whole file with the current list in the layout loadThemes reads; write errors
     * are swallowed, so the caller cannot tell whether the file was saved.
     */
    final synchronized void saveThemes() {
        DataOutputStream out = null;
        FileOutputStream f = null;
        try {
            File file = new File(themesFile, ".themes");
            f = new FileOutputStream(file, false);
            out = new DataOutputStream(f);
            out.writeInt(themes.size());
            for (int i = 0; i < themes.size(); i++) {
                themes.get(i).write(out);
            }
        } catch (Throwable e) {

        } finally {
            try {
                f.close();
                out.close();
            } catch (Throwable t) {

            }
        }
    }

    /**
     * Returns null when the app, its state or its main JSON is not available; the parameter lookup
     * itself may also give null.
     */
    static String getMonitorUrl() {
        if (App.getInstance() == null || App.getInstance().getState() == null || App.getInstance().getState().getMainJson() == null) {
            return null;
        }
        return App.getInstance().getState().getMainJson().getParameters().get("TopicMonitor");
    }

    final ServiceResponse<List<Theme>> fetchThemes() {
        String urlOverview = getMonitorUrl();
        String accid = DeviceSettings.getInstance().getAccountId();
        // Without an account id no request is made and null is returned.
        if (accid == null || accid.length() == 0) {
            return null;
        }

        try {
            urlOverview = String.format("%s?action=list&appid=%s", urlOverview, accid);
        } catch (Throwable t) {
            urlOverview = null;
        }

        ServiceResponse<List<Theme>> response;
        if (urlOverview != null) {
            response = new ServiceResponse<List<Theme>>();
            try {
                HttpResult<String> result = HttpHelper.fetchDefault(urlOverview);
                if (result.isHttpOk()) {
                    String str = result.getBody();
                    // A body not starting with '[' empties the local list and file and leaves
                    // payload null without changing success; an empty body throws here and is
                    // reported as a failure.
                    if (str.trim().charAt(0) != '[') {
                        synchronized (this) {
                            themes.clear();
                            saveThemes();
                        }
                        response.payload = null;
                    } else {
                        response.payload = new ArrayList<Theme>();
                        JSONArray arr = new JSONArray(str);
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject themeData = arr.getJSONObject(i);
                            Theme theme = new Theme(themeData);
                            response.payload.add(theme);
                            // The old list is read under the manager lock, because the delete task
                            // edits it from the UI thread.
                            synchronized (this) {
                                theme.updateFrom(themes);
                            }
                            // The theme's articles are the hits of its phrase.
                            ServiceResponse<List<Article>> found = new ArticleLoadTask(
                                    MerkzettelManager.getInstance(), null, theme.getKeywords(), null, null).searchArticles();
                            // If the search fails, the theme keeps the articles carried over from
                            // its previous version.
                            if (found != null && found.payload != null) {
                                theme.addArticles(found.payload);
                            }
                        }
                        // The new list is swapped in only after every theme and search has
                        // finished, so an exception midway leaves the old list and file as they
                        // were.
                        synchronized (this) {
                            themes = response.payload;
                            saveThemes();
                        }
                    }
                } else {
                    response.success = false;
                }
            } catch (Throwable t) {
                response.success = false;
                response.payload = null;
            }
        } else {
            response = null;
        }
        return response;
    }

    /**
     * The map lock taken here is the same one the notifying code holds while it copies the keys.
     */
    public final synchronized void addListener(RefreshListener refreshListener) {
        synchronized (listeners) {
            listeners.put(refreshListener, null);
        }
    }

    /**
     * Fetches the themes with their articles in the background; after a success the refresh
     * listeners are told on that thread.
     */
    public final void refreshThemes() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ServiceResponse<List<Theme>> response = fetchThemes();
                // A null response or a false success sends no notification.
                if (response != null && response.success) {
                    List<RefreshListener> notifyList;
                    synchronized (listeners) {
                        notifyList = new ArrayList<RefreshListener>(listeners.keySet());
                    }
                    for (RefreshListener rl : notifyList) {
                        rl.onRefresh();
                    }
                }
            }
        }).start();
    }

    public final void deleteThemes(LoadCallback callback, List<Theme> theme) {
        // AsyncTask.execute has to be called from the UI thread, so deleteThemes does too.
        new DeleteThemesTask(this, null).execute(theme.toArray(new Theme[theme.size()]));
    }

    public final void addTheme(String name, String query, LoadCallback callback, StatusListener listener) {
        // Name and phrase become the task's two parameters in that order, as sendAddRequest
        // expects.
        new AddThemeTask(this, null, listener).execute(new String[]{ name, query });
    }

    /**
     * Returns the live list, not a copy.
     */
    public final List<Theme> getThemes() {
        return themes;
    }
}
