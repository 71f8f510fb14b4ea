/*
 * Keeps updatable copies of text assets in private SharedPreferences under the keys TEXT_, DATE_
 * and LANG_ followed by the asset name. On first access, getText and both isOutdated checks seed
 * the entry from the bundled asset with a zero date, so any later remote date counts as newer.
 * Downloaded updates are saved with storeText or storeTextWithLang and then served by getText.
 */
package com.obnomex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

public final class TextAssetStore
{
	private static final Date EPOCH = new Date( 0 );

	private Context context;
	private SharedPreferences prefs;

	public TextAssetStore( Context ctx )
	{
		this.context = ctx;
		this.prefs = this.context.getSharedPreferences( "UpdateableTextAssetsStore",
			Context.MODE_PRIVATE );
	}

	/**
	 * Returns the asset's lines each ending in '\n', so a file without a final newline gains one;
	 * returns null if the asset can't be opened or read.
	 */
	private String readAssetText( final String asset )
	{
		String text = null;
		InputStream is = null;

		try
		{
			final AssetManager am = context.getAssets();
			is = is = am.open( asset );

			final BufferedReader reader = new BufferedReader( new InputStreamReader( is, "utf-8" ) );
			final StringBuilder sb = new StringBuilder();

			String line = reader.readLine();
			for ( ; line != null; line = reader.readLine() )
			{
				sb.append( line );
				sb.append( '\n' );
			}

			text = sb.toString();
		}
		catch ( Throwable x )
		{
		}
		finally
		{
			try
			{ is.close(); }
			catch ( Throwable ignored ) {}
		}

		return text;
	}

	public void refreshFromAssets( final String asset )
	{
		final String
			textid = "TEXT_" + asset,
			dateid = "DATE_" + asset,
			langid = "LANG_" + asset;

		final String text = readAssetText( asset );

		final SharedPreferences.Editor ed = prefs.edit();
		// SharedPreferences treats putString with null as a removal, so after a failed read the
		// key stays absent and the next access tries the asset again.
		ed.putString( textid, text );
		// The epoch date makes the bundled copy older than any dated download.
		ed.putLong( dateid, EPOCH.getTime() );
		// Without a stored language, isOutdatedForLang judges the seeded copy by date alone.
		ed.remove( langid );
		ed.commit();
	}

	/**
	 * Leaves any stored language as it is.
	 */
	public void storeText( String asset, String text, Date date )
	{
		final String
			textid = "TEXT_" + asset,
			dateid = "DATE_" + asset;

		final SharedPreferences.Editor ed = prefs.edit();
		ed.putString( textid, text );
		ed.putLong( dateid, date.getTime() );
		ed.commit();
	}

	public void storeTextWithLang( String asset, String text, Date date, String lang )
	{
		final String
			textid = "TEXT_" + asset,
			dateid = "DATE_" + asset,
			langid = "LANG_" + asset;

		final SharedPreferences.Editor ed = prefs.edit();
		ed.putString( textid, text );
		ed.putLong( dateid, date.getTime() );
		ed.putString( langid, lang );
		ed.commit();
	}

	public boolean isOutdated( final String asset, Date remoteDate )
	{
		final String
			textid = "TEXT_" + asset,
			dateid = "DATE_" + asset;

		if ( !prefs.contains( textid ) )
			refreshFromAssets( asset );

		final Date date = new Date( prefs.getLong( dateid, EPOCH.getTime() ) );
		return ( remoteDate.after( date ) );
	}

	public boolean isOutdatedForLang( final String asset, Date remoteDate, String lang )
	{
		final String
			textid = "TEXT_" + asset,
			dateid = "DATE_" + asset,
			langid = "LANG_" + asset;

		if ( !prefs.contains( textid ) )
			refreshFromAssets( asset );

		final Date date = new Date( prefs.getLong( dateid, EPOCH.getTime() ) );
		// A missing language defaults to the requested one, so only a different stored language
		// forces an update; e.g. stored "de" and asked "en" gives true even when remoteDate is
		// older.
		final String lang2 = prefs.getString( langid, lang );
		return ( remoteDate.after( date ) || !lang2.equals( lang ) );
	}

	/**
	 * Drops the stored text, date and language; the next access seeds it from the asset again.
	 */
	public void remove( final String asset )
	{
		final SharedPreferences.Editor ed = prefs.edit();
		ed.remove( "TEXT_" + asset );
		ed.remove( "DATE_" + asset );
		ed.remove( "LANG_" + asset );
		ed.commit();
	}

	public String getText( final String asset )
	{
		final String textid = "TEXT_" + asset;

		if ( !prefs.contains( textid ) )
			refreshFromAssets( asset );

		final String text = prefs.getString( textid, null );
		return text;
	}

}
