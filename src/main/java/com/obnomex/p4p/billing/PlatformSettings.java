/*
 * Wraps the config's settings JSON and looks up values by platform, with the platform always set
 * to Android. fromJson returns null when the text is not a JSON object, for example empty text, so
 * callers must check the result.
 */
package com.obnomex.p4p.billing;

import com.obnomex.p4p.App;

import org.json.JSONObject;

public final class PlatformSettings {

    private String platform;
    private JSONObject settingsJson;

    public static PlatformSettings fromJson(String jsonString) {
        PlatformSettings result = null;
        try {

            result = new PlatformSettings();

            App.get();
            App.isSandbox();
            App.get();
            App.isAmazonBuild();
            result.platform = "Android";
            result.settingsJson = new JSONObject(jsonString);
        } catch (Throwable t) {
            t.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Uses the Android object, or forAll when there is none. Inside it, uses the named group, or
     * default when that group is absent. If the Android object exists, forAll is never consulted.
     * Returns null when the chosen group lacks the key.
     */
    public String getSettingValue(String groupName, String key, String def) {
        JSONObject forAll = settingsJson;
        forAll = forAll.optJSONObject(platform);
        if (forAll == null) {
            forAll = settingsJson.optJSONObject("forAll");
        }
        String result = null;
        if (forAll != null) {
            JSONObject group = forAll.optJSONObject(groupName);
            if (group == null) group = forAll.optJSONObject("default");
            if (group != null) {
                result = group.optString(key, null);
            }
        }
        return result;
    }

}
