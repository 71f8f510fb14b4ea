/*
 * Turns an action entry of the page media into an Android intent, starts it from the given
 * activity, and reports whether any app accepted it.
 */
package com.obnomex.p4p.media;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import org.json.JSONObject;

import java.io.File;

/**
 * An action button ("action"): starts the intent action "action" with the data "uri" (e.g. a call
 * or a mail).
 */
public class ActionObject extends PageSource
{
	public ActionObject(JSONObject json, int rawPageIndex, int mediaIndex, File mediaDirectory)
	{
		super(json, rawPageIndex, mediaIndex, mediaDirectory);
	}
	
	
	/**
	 * False when no app handles the action.
	 */
	public final boolean perform(Activity activity)
	{
		// Without "action" the intent uses ACTION_VIEW; an empty or missing "uri" leaves the
		// intent without data.
		Intent intent = new Intent(this.json.optString("action", Intent.ACTION_VIEW));
		String uri = this.json.optString("uri");
		if(uri.length() > 0)
			intent.setData(Uri.parse(uri));
		try
		{
			activity.startActivity(intent);
			return true;
		}
		catch(ActivityNotFoundException e)
		{
			Log.w("ActionObject", "No activity for " + intent);
			return false;
		}
	}
}
