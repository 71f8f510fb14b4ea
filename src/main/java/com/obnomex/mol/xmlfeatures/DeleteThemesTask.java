/*
 * Deletes themes on the server one request at a time and removes each confirmed one from the
 * manager's local list. Each "OK" answer is published as progress, so onProgressUpdate removes
 * that theme and saves the file on the UI thread while the remaining requests go on. At the end
 * the LoadCallback is ended and every refresh listener of the manager is notified, whether or not
 * all deletions succeeded.
 */
package com.obnomex.mol.xmlfeatures;

import android.os.AsyncTask;

import com.obnomex.p4p.ServiceResponse;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.HttpResult;
import com.obnomex.util.gui.LoadCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

final class DeleteThemesTask extends AsyncTask<Theme, Theme, ServiceResponse<Boolean>> {

    final ThemeManager manager;

    private LoadCallback dialog;

    public DeleteThemesTask(ThemeManager manager, LoadCallback dialog) {
        this.manager = manager;
        this.dialog = dialog;
    }

    /**
     * The payload starts true and becomes false if any server status is not OK, while the loop
     * goes on with the next theme. An HTTP error or an exception stops at that theme and leaves
     * later themes untouched. A null array returns null.
     */
    private ServiceResponse<Boolean> sendDeleteRequests(Theme... themes) {
        String delMonitorUrl = ThemeManager.getMonitorUrl();
        if (themes != null) {
            ServiceResponse<Boolean> response = new ServiceResponse<Boolean>();
            response.payload = true;
            for (int i = 0; i < themes.length; i++) {
                Theme theme = themes[i];

                // %d with no flags adds no grouping separator, so the id goes into the query as
                // plain digits whatever the locale.
                String urlWithParams = String.format(Locale.GERMAN, "%s?action=del&folderId=%d", delMonitorUrl, theme.getId());
                try {
                    HttpResult<String> result = HttpHelper.fetchDefault(urlWithParams);
                    if (result.isHttpOk()) {
                        String str = result.getBody();
                        JSONObject obj = new JSONObject(str);
                        String status = obj.optString("status", null);
                        if (status != null && status.equalsIgnoreCase("OK")) {
                            // Themes published here stay removed locally even if a later request
                            // in the same run fails.
                            publishProgress(theme);
                        } else {
                            response.payload = false;
                        }
                    } else {
                        response.success = false;
                        return response;
                    }
                } catch (Throwable t) {
                    response.success = false;
                    response.payload = null;
                    return response;
                }
            }
            return response;
        }
        return null;
    }

    @Override
    protected final ServiceResponse<Boolean> doInBackground(Theme... themes) {
        return sendDeleteRequests(themes);
    }

    @Override
    protected final void onPostExecute(ServiceResponse<Boolean> response) {
        super.onPostExecute(response);

        if (dialog != null) dialog.onLoadEnd();

        // notify all registered refresh listeners
        synchronized (manager.listeners) {
            List<RefreshListener> notifyList = new ArrayList<RefreshListener>();
            for (RefreshListener rl : manager.listeners.keySet()) {
                notifyList.add(rl);
            }
            for (RefreshListener rl : notifyList) {
                rl.onRefresh();
            }
        }
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();

        if (dialog != null) dialog.onLoadStart();
    }

    @Override
    protected final void onProgressUpdate(Theme... values) {
        if (values != null) {
            // Locks the manager, as fetchThemes does while it merges and swaps the list, so
            // removal and save do not interleave with a list replacement.
            synchronized (manager) {
                for (int i = 0; i < values.length; i++) {
                    Theme theme = values[i];
                    // Removal goes through Theme.equals, so the first local theme with the same id
                    // is removed.
                    manager.themes.remove(theme);
                }
                manager.saveThemes();
            }

        }
    }
}
