/*
 * Adds a monitored theme, a name plus a search phrase, on the server in the background and reports
 * the outcome to a StatusListener. doInBackground sends an "add" request with the account id to
 * the monitor URL. On an "OK" status it refetches the whole theme list through the manager, so a
 * successful add also replaces the manager's local theme list. The optional LoadCallback is
 * started in onPreExecute and ended in onPostExecute, which then notifies every refresh listener
 * registered on the manager, whatever the outcome.
 */
package com.obnomex.mol.xmlfeatures;

import android.os.AsyncTask;

import com.obnomex.p4p.DeviceSettings;
import com.obnomex.p4p.ServiceResponse;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.HttpResult;
import com.obnomex.util.gui.LoadCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class AddThemeTask extends AsyncTask<String, String, ServiceResponse<ThemeAddResult>> {

    final ThemeManager manager;

    private LoadCallback dialog;

    private StatusListener callback;

    public AddThemeTask(ThemeManager manager, LoadCallback dialog, StatusListener callback) {
        this.manager = manager;
        this.dialog = dialog;
        this.callback = callback;
    }

    /**
     * Expects params as name then phrase; with fewer than two values both stay null and are still
     * sent. Returns null when there is no account id or no monitor URL, and onPostExecute treats
     * that as a failure.
     */
    private ServiceResponse<ThemeAddResult> sendAddRequest(String... params) {
        String addMonitorUrl = ThemeManager.getMonitorUrl();
        String name = null, query = null;
        if (params != null && params.length >= 2) {
            name = params[0];
            query = params[1];
        }
        String accid = DeviceSettings.getInstance().getAccountId();
        if (accid == null || accid.length() == 0) {
            return null;
        }

        Map<String, String> paramsMap = null;
        try {
            paramsMap = new HashMap<String, String>();
            paramsMap.put("action", "add");
            paramsMap.put("name", name);
            paramsMap.put("phrase", query);
            paramsMap.put("appid", accid);
        } catch (Throwable t) {
            // If building the parameter map throws, clearing the URL skips the request and the
            // method returns null.
            addMonitorUrl = null;
        }

        ServiceResponse<ThemeAddResult> response;
        if (addMonitorUrl != null) {
            response = new ServiceResponse<ThemeAddResult>();
            try {
                HttpResult<String> result = HttpHelper.fetchWithParamsDefault(addMonitorUrl, paramsMap);
                if (result.isHttpOk()) {
                    String str = result.getBody();
                    JSONObject obj = new JSONObject(str);
                    response.payload = new ThemeAddResult();
                    String status = obj.optString("status", null);
                    String errorMessage = obj.optString("errorMessage", null);
                    // An OK counts as success only if the following theme list fetch succeeds and
                    // returns at least one theme; an OK followed by an empty list gives success
                    // false.
                    if (status != null && status.equalsIgnoreCase("OK")) {
                        ServiceResponse<List<Theme>> tRes = manager.fetchThemes();
                        if (tRes == null || !tRes.success || tRes.payload == null || tRes.payload.size() <= 0) {
                            response.payload.success = false;
                            response.payload.alreadyExists = false;
                        } else {
                            response.payload.success = true;
                            response.payload.alreadyExists = false;
                        }
                    } else if (status != null && status.equalsIgnoreCase("ERROR") && errorMessage != null && errorMessage.contains("for this phrase is already definied folder")) {
                        response.payload.success = false;
                        response.payload.alreadyExists = true;
                    } else {
                        response.payload.success = false;
                        response.payload.alreadyExists = false;
                    }
                } else {
                    // On a non-OK HTTP status the payload stays null, which onPostExecute reports
                    // as (false, false).
                    response.success = false;
                }
            } catch (Throwable t) {
                // Any exception, including a JSON parse error, also discards the payload.
                response.success = false;
                response.payload = null;
            }
        } else {
            response = null;
        }
        return response;
    }

    @Override
    protected final ServiceResponse<ThemeAddResult> doInBackground(String... params) {
        return sendAddRequest(params);
    }

    @Override
    protected final void onPostExecute(ServiceResponse<ThemeAddResult> response) {
        super.onPostExecute(response);

        if (dialog != null) dialog.onLoadEnd();

        // Missing account or URL, transport errors and parse errors all reach the listener as
        // (false, false), the same as a rejected add.
        if (response == null || !response.success || response.payload == null) {
            if (callback != null) callback.onStatusChanged(false, false);
        } else {
            if (callback != null) callback.onStatusChanged(response.payload.success, response.payload.alreadyExists);
        }

        // notify all registered refresh listeners
        synchronized (manager.listeners) {
            // The weak map's keys are copied first, so the onRefresh calls run over a fixed
            // snapshot rather than the live key set.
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
}
