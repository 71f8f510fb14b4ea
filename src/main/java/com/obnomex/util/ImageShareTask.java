/*
 * Saves a bitmap to the app's external cache as a JPEG or PNG file and then opens the share
 * chooser for it. The AsyncTask steps run in order: onPreExecute shows a progress dialog on the UI
 * thread, doInBackground writes the file off the UI thread, and onPostExecute dismisses the dialog
 * and passes the file Uri to ShareHelper.shareFile. A failed save yields a null Uri, so nothing is
 * shared.
 */
package com.obnomex.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.obnomex.p4p.App;
import com.obnomex.resources.Strings;

import java.io.File;
import java.io.FileOutputStream;

final class ImageShareTask extends AsyncTask
{
	protected ProgressDialog progressDialog;
	protected Activity activity;
	protected Bitmap bitmap;
	protected String mimeType;
	protected String title;

	public ImageShareTask( Activity activity, Bitmap bitmap, String mimeType, String title )
	{
		this.bitmap = bitmap;
		this.mimeType = mimeType;
		this.activity = activity;
		this.title = title;
	}

	private Uri saveBitmapToCache() // called on thread
	{
		Uri imgUri = null;
		Bitmap.CompressFormat imgFormat = null;

		FileOutputStream fos = null;
		try
		{
			final File tmpDir = App.getInstance().getExternalCacheDir();
			if ( !tmpDir.exists() )
				tmpDir.mkdirs();

			// The name is the share prefix, a dash and the time in whole seconds, e.g.
			// prefix-12345.png; two saves within the same second get the same name.
			String fileName = activity.getString( Strings.share_file_prefix ) +
				"-" + ( System.currentTimeMillis() / 1000 );

			if ( mimeType.equalsIgnoreCase( "image/jpeg" ) )
			{
				imgFormat = Bitmap.CompressFormat.JPEG;
				fileName += ".jpg";
			}
			else if ( mimeType.equalsIgnoreCase( "image/png" ) )
			{
				imgFormat = Bitmap.CompressFormat.PNG;
				fileName += ".png";
			}

			final File imgFile = new File( tmpDir, fileName );
			fos = new FileOutputStream( imgFile );
			// Quality 85 applies to JPEG; PNG is lossless and ignores it.
			bitmap.compress( imgFormat, 85, fos );
			imgUri = Uri.fromFile( imgFile );
		}
		catch ( Throwable x )
		{
			Log.e( ShareHelper.TAG, "FAILED ImgShareTask( " + mimeType + ": " + imgUri + " )", x );
		}
		finally
		{
			try { fos.close(); }
			catch ( Throwable x ) { }
		}

		return imgUri;
	}

	protected final Object doInBackground( Object[] p1 )
	{ return saveBitmapToCache(); }

	protected final void onPostExecute( Object data )
	{
		final Uri imgUri = (Uri)data;

		if ( progressDialog != null )
			progressDialog.dismiss();

		if ( imgUri != null )
			ShareHelper.shareFile( activity, imgUri, mimeType, title );
	}

	protected final void onPreExecute()
	{
		progressDialog = new ProgressDialog( activity );
		progressDialog.setTitle( Strings.share_progress_title );
		progressDialog.show();
	}


}
