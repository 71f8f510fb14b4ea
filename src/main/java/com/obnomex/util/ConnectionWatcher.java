/*
 * Polls a URL on its own thread with HEAD requests, using the AppConfig credentials when built as
 * secured, until the retry callback returns a negative delay or an exception escapes the loop.
 * Each pass tells the callback only whether any response arrived, whatever its status, and the
 * callback picks the pause before the next pass. On exit the watcher removes its own entry from
 * HttpHelper.watchers.
 */
package com.obnomex.util;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.obnomex.p4p.AppConfig;

import java.io.IOException;

final class ConnectionWatcher extends Thread
{
	private String url;
	private boolean secure = false;
	private RetryCallback callback;

	public ConnectionWatcher( String url, boolean secured, RetryCallback callback )
	{
		this.url = url;
		this.secure = secured;
		this.callback = callback;
	}

	/**
	 * Synchronized with setCallback so a callback swapped in by watchServer is used on the next
	 * pass; with no callback the result is -1, which stops the loop.
	 */
	private synchronized int checkAndGetDelay( boolean success, int statusCode )
	{ return ( callback == null ? -1 : callback.nextDelay( success ) ); }

	final synchronized void setCallback( RetryCallback x )
	{ this.callback = x; }

	public final void run()
	{
		try
		{
			boolean running = true;
			while ( running )
			{
				int code = 0, delay;
				boolean success = false;

				Request.Builder builder = new Request.Builder();
				builder.url( url );
				builder.method( "HEAD", null );

				OkHttpClient client;
				if ( secure )
					client = HttpHelper.getAuthenticatedClient( AppConfig.instance.authUser, AppConfig.instance.authPassword );
				else
					client = HttpHelper.defaultClient();

				try
				{
					final Response resp = client.newCall( builder.build() ).execute();
					code = resp.code();

					resp.body().close();

					success = true;
				}
				catch ( IOException x )
				{ code = -1; }

				if ( ( delay = checkAndGetDelay( success, code ) ) < 0 )
				{
					// stop testing
					running = false;
				}
				else if ( delay > 0 )
				{
					// An interrupted sleep skips the wait and starts the next pass at once.
					try { Thread.sleep( delay ); }
					catch ( Throwable x ) { continue; }
				}
			}
		}
		catch ( Throwable x )
		{
			// any failure ends watching
		}
		finally
		{
			synchronized ( HttpHelper.watchers )
			{
				HttpHelper.watchers.remove( url );
			}
		}
	}
}
