/*
 * Parses the server's app-info reply, the first object of a JSON array, and decides whether its
 * app id can be used. A newly issued or reset id is accepted outright. Otherwise it must match the
 * id stored in setting 11, which is the value buildAppQuery sends as appid.
 */
package com.obnomex.p4p;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppInfo
{
    public boolean active;
    public String appId;
    public String ssoId;
    public String p4pSsoId;
    public boolean isNew;
    public boolean isReset;
    public boolean appChanged;
    public boolean success;

    public AppInfo()
    {
    	// clear all values
    	active = false;
    	appId = null;
    	ssoId = null;
    	p4pSsoId = null;
    	isNew = false;
    	isReset = false;
    	appChanged = false;
    	success = false;
    }

    public AppInfo( final String response ) throws JSONException
    {
    	// clear all values
    	active = false;
    	appId = null;
    	ssoId = null;
    	p4pSsoId = null;
    	isNew = false;
    	isReset = false;
    	appChanged = false;

        final JSONArray ar = new JSONArray( response );
        final JSONObject json = ar.getJSONObject( 0 );
        appId = json.getString( "appId" );
        isNew = ( json.getInt( "new" ) == 1 );
        isReset = ( json.getInt( "reset" ) == 1 );
        success = json.getString( "status" ).equalsIgnoreCase( "ok" );
        ssoId = json.optString( "sso_id", null );
        p4pSsoId = json.optString( "p4pssoId", null );

        if ( success && ( isNew || isReset ) )
        {
            // new appId generated
        	active = true;
        	appChanged = false;
        }
        else if ( success )
        {
            // check change via stored appId
            final String oldAppId = DeviceSettings.getInstance().getString( 11, (String) null );
            // The comparison ignores case: a stored "ABC" and a reply "abc" with status ok and new
            // = reset = 0 give appChanged false and active true. No stored id counts as a change.
            // A non-ok status leaves both flags false.
            appChanged = oldAppId == null || !oldAppId.equalsIgnoreCase( appId );
            active = !appChanged;
        }
    }
}
