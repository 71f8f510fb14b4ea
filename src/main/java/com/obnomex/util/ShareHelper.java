/*
 * Starts Android share flows: plain text through a chooser, and files through a chooser that also
 * lists the apps found for ACTION_SENDTO. Bitmaps go through ImageShareTask, which writes them to
 * a file before shareFile is called from its onPostExecute.
 */
package com.obnomex.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;
import android.util.Log;

import com.obnomex.resources.Strings;

import java.util.List;

public class ShareHelper
{
	public static final String TAG = ShareHelper.class.getSimpleName();

	/**
	 * resId names a string resource used as the chooser title; the call returns at once while the
	 * bitmap is saved in the background.
	 */
	public static void shareImage2( Activity activity, Bitmap bitmap, String mime, int resId )
	{
		final String title = activity.getString( resId );
		new ImageShareTask( activity, bitmap, mime, title ).execute( new Void[]{ null } );
	}


	public static void shareText( Context ctx, String subject, String text )
	{
		final Intent intent = new Intent( Intent.ACTION_SEND );
		intent.setType( "text/plain" );
		if ( subject != null )
			intent.putExtra( Intent.EXTRA_SUBJECT, subject );

		// The text is read as HTML, so markup such as <b> becomes styling and entities are decoded
		// before it is shared.
		intent.putExtra( Intent.EXTRA_TEXT, Html.fromHtml( text ) );

		ctx.startActivity(
			Intent.createChooser( intent,
				ctx.getString( Strings.share_chooser_title ) ) );
	}

	/**
	 * Returns true once the chooser activity was started, and false after logging anything thrown
	 * on the way.
	 */
	public static boolean shareFile( Activity activity, Uri imageUri,
	                                 String mimeType, String title )
	{
		try
		{
			final PackageManager pkManager = activity.getPackageManager();

			Intent shareIntent = new Intent( Intent.ACTION_SEND );
			Intent intentSend = new Intent( Intent.ACTION_SENDTO );

			shareIntent.setType( mimeType );
			shareIntent.putExtra( Intent.EXTRA_STREAM, imageUri );

			intentSend.setType( mimeType );
			intentSend.putExtra( Intent.EXTRA_STREAM, imageUri );

			final Intent chooser = Intent.createChooser( shareIntent, title );
			// offer each app that handles ACTION_SENDTO as an extra ATTACH_DATA target
			List<ResolveInfo> resInfoList = pkManager.queryIntentActivities( intentSend, 0 );
			// One explicit ATTACH_DATA intent per matching activity, aimed at its package and
			// class; with no matches the array is empty and the chooser shows only the ACTION_SEND
			// targets.
			Intent[] targetedShareIntents = new Intent[ resInfoList.size() ];

			for ( int i = 0; i < resInfoList.size(); i++ )
			{
				ResolveInfo resolveInfo = resInfoList.get( i );
				String packageName = resolveInfo.activityInfo.packageName;
				Intent targetedShareIntent = new Intent();
				targetedShareIntent.setComponent( new ComponentName( packageName,
					resolveInfo.activityInfo.name ) );

				targetedShareIntent.setAction( Intent.ACTION_ATTACH_DATA );
				targetedShareIntent.setType( mimeType );
				targetedShareIntent.putExtra( Intent.EXTRA_STREAM, imageUri );
				targetedShareIntents[i] = new Intent( targetedShareIntent );
			}

			chooser.putExtra( Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents );
			activity.startActivity( chooser );

			return true;
		}
		catch ( Throwable x )
		{
			Log.e( TAG, "FAILED shareImage( " + mimeType + ": " + imageUri + " )", x );
		}

		return false;
	}

}
