/*
 * Builds a plain-text send intent from the entry's JSON and starts it through the system chooser.
 */
package com.obnomex.p4p.media;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;

import java.io.File;

/**
 * A share button ("share"): "text" (and "subject") are offered to the apps that can send text.
 */
public class ShareObject extends PageSource
{
	public ShareObject(JSONObject json, int rawPageIndex, int mediaIndex, File mediaDirectory)
	{
		super(json, rawPageIndex, mediaIndex, mediaDirectory);
	}
	
	
	/**
	 * Shows the chooser with the given title.
	 */
	public final void open(Activity activity, CharSequence title)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// A missing text is sent as the empty string.
		intent.putExtra(Intent.EXTRA_TEXT, this.json.optString("text"));
		// The subject extra is added only when the key exists, so an absent subject leaves the
		// extra unset rather than empty.
		if(this.json.has("subject"))
			intent.putExtra(Intent.EXTRA_SUBJECT, this.json.optString("subject"));
		activity.startActivity(Intent.createChooser(intent, title));
	}
}
