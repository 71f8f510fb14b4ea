/*
 * Sends the stored auth token to the destroy endpoint off the main thread; on a status below 300
 * it unregisters the ExtAbo and resets the app there, before onPostExecute runs. Back on the UI
 * thread an error status is shown as an alert with the server message, and success sets the main
 * activity's login state to logged out. A transport failure or a parse error gives a null result,
 * and then nothing is shown.
 */
package com.obnomex.mol;

import android.os.AsyncTask;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.HttpResult;
import com.newscope.epaper.waz.R;

import java.util.HashMap;

final class LogoutTask extends AsyncTask {

    final ExtAbo owner;

    LogoutTask (ExtAbo owner) {
        super();
        this.owner = owner;
    }

    private AuthResponse destroyToken() {
        AuthResponse resp = null;

        try {
            HashMap<String,String> nvps = new HashMap<String, String>();
            nvps.put("authtoken", owner.authToken);

            HttpResult<String> result = HttpHelper.fetchStringWithParams(HttpHelper.defaultClient(), ExtAbo.load(), nvps);
            String xml = result.getBody();

            if (!result.isSuccessful()) return resp;
            resp = owner.parseResponse(xml);

            if (resp.status < 300) {
                owner.unregister();
                MOLApp.getInstance().reset();
            }
        } catch (Throwable t) {
            resp = null;
        }

        return resp;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return destroyToken();
    }

    @Override
    protected void onPostExecute(Object result) {
        AuthResponse resp = (AuthResponse) result;

        if (resp == null) return;

        // Uses the same limit as ExtAbo: a status of 300 or more is an error.
        if (resp.status > 299) {
            P4PActivity activity = App.get().getActivity();

            if (activity != null) activity.showMessageAlert(null, resp.msgText, App.get().getString(R.string.OK), null);
        } else {
            MainActivity activity = (MainActivity) App.get().getActivity();

            if (activity != null) activity.updateLoginState(false);
        }
    }

}
