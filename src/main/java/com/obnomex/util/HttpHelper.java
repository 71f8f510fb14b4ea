/*
 * Builds OkHttp clients and runs blocking HTTP calls on the calling thread, returning each outcome
 * as an HttpResult with status code, body and, for the calls that catch it, the IOException.
 * Helpers such as fetchDefault read the credentials from AppConfig, take the cached client for
 * them from getAuthenticatedClient and hand it to a private worker that builds the request, adds
 * the app's User-Agent and executes it. The POST workers move a URL's query string into the
 * request body. The watchers map, locked on itself, keeps one running ConnectionWatcher per URL.
 */
package com.obnomex.util;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.b.a.a.c;
import com.obnomex.p4p.AppConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipInputStream;

public final class HttpHelper
{
	private static OkHttpClient client = null;
	/**
	 * Read only when a client is built, so a change reaches new clients but not the authenticated
	 * ones already cached.
	 */
	public static int readTimeoutMs = 60000, writeTimeoutMs = 60000, connectTimeoutMs = 30000;

	public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
	private static final MediaType OCTET_STREAM_TYPE = MediaType.parse("application/octet-stream");
	private static final MediaType TEXT_MEDIA_TYPE = MediaType.parse("text/plain; charset=utf-8");

	/**
	 * One authenticated client per credential key, reused by every later call with the same user
	 * and password.
	 */
	private static HashMap<String, OkHttpClient> clientsByKey = new HashMap<String, OkHttpClient>();
	/**
	 * Maps a URL to its running watcher; watchServer and the watcher's exit path both lock on this
	 * map, so a watcher that ends frees its URL for a new one.
	 */
	static final HashMap<String, ConnectionWatcher> watchers = new HashMap<String, ConnectionWatcher>();

	public static OkHttpClient defaultClient()
	{
		if ( client != null )
			return client;

		OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
		builder.connectTimeout( connectTimeoutMs, TimeUnit.MILLISECONDS );
		builder.readTimeout( readTimeoutMs, TimeUnit.MILLISECONDS );
		builder.writeTimeout( writeTimeoutMs, TimeUnit.MILLISECONDS );
		return builder.build();
	}

	public static OkHttpClient getAuthenticatedClient( final String user, final String passwd )
	{
		// For user "u" and password "p" the key is "up"; a miss builds, stores and returns a new
		// client, a hit returns the stored one.
		final String key = user + passwd;
		OkHttpClient client = clientsByKey.get( key );
		if ( client == null )
		{
			client = new OkHttpClient();
			c authAdapter = new c( new com.b.a.a.b_2( user, passwd ) );
			OkHttpClient.Builder builder = client.newBuilder();

			builder.connectTimeout( connectTimeoutMs, TimeUnit.MILLISECONDS );
			builder.readTimeout( readTimeoutMs, TimeUnit.MILLISECONDS );
			builder.writeTimeout( writeTimeoutMs, TimeUnit.MILLISECONDS );
			// The adapter made from the credentials becomes the client's authenticator, which
			// OkHttp calls when a server answers 401.
			builder.authenticator( authAdapter );

			client = builder.build();
			clientsByKey.put( key, client );
		}

		return client;
	}

	/**
	 * GETs the URL and reads the whole body as text. Any HTTP status, error codes included, fills
	 * statusCode and body; only an IOException leaves the body null, stores the error and marks
	 * the result failed.
	 */
	private static HttpResult<String> fetchString( OkHttpClient client, final String url )
	{
		final HttpResult<String> result = new HttpResult<String>();

		try
		{
			Request.Builder builder = new Request.Builder();
			builder.url( url );
			builder.header( "User-Agent", AppConfig.instance.getUserAgent() );

			Response resp = client.newCall( builder.build() ).execute();
			result.statusCode = resp.code();
			result.setBody( resp.body().string() );
		}
		catch ( IOException e )
		{
			result.error = e;
			result.markFailed( false );
		}

		return result;
	}

	/**
	 * Streams the response body into toFile in 100 KiB chunks, replacing an existing file,
	 * whatever the status code; the result's body is the target file. IOExceptions reach the
	 * caller instead of being stored in the result.
	 */
	private static HttpResult<File> downloadFile( OkHttpClient client, final String url, File toFile )
		throws IOException
	{
		final HttpResult<File> result = new HttpResult<File>();
		result.body = toFile;

		final int bufsize = 100 * 1024;
		Request.Builder builder = new Request.Builder();
		builder.url( url );
		builder.header( "User-Agent", AppConfig.instance.getUserAgent() );

		final Response resp = client.newCall( builder.build() ).execute();
		result.statusCode = resp.code();
		final InputStream is = resp.body().byteStream();

		int c = 0;
		final byte buffer[] = new byte[bufsize];
		if ( toFile.exists() )
			toFile.delete();
		FileOutputStream fos = new FileOutputStream( toFile );

		do
		{
			// read returns -1 at end of stream, which ends the loop; every count it returns before
			// that is written straight to the file.
			if ( ( c = is.read( buffer, 0, bufsize ) ) < 0 )
				break;
			fos.write( buffer, 0, c );

			if ( c < bufsize ) // short pause after a partial read
			{
				try { Thread.sleep( 10 ); }
				catch ( Exception e ) { }
			}
		}
		while ( true );

		is.close();
		fos.flush();
		fos.close();

		return result;
	}

	/**
	 * Moves any query string from the URL into the form body, then adds params, so a key in both
	 * is sent twice. A pair splits at its first '='; a token with no '=' is sent with an empty
	 * value. Query values are taken as already URL-encoded, so they are not encoded twice.
	 */
	public static HttpResult<String> fetchStringWithParams( OkHttpClient client, String url, Map<String, String> params )
	{
		final HttpResult<String> result = new HttpResult<String>();

		try
		{
			final FormBody.Builder formBuilder = new FormBody.Builder();

			final int idx;
			// A '?' at index 0 is not split off, so the whole string stays the target URL.
			if ( ( idx = url.indexOf( '?' ) ) > 0 )
			{
				String kv = url.substring( idx + 1 );
				url = url.substring( 0, idx );

				String tokens[] = kv.split( "&" );
				if ( tokens.length > 0 )
				{
					for ( int i = 0; i < tokens.length; i++ )
					{
						// For "a=b=c", the value is "b=c".
						String kvTokens[] = tokens[i].split( "=", 2 );
						formBuilder.addEncoded( kvTokens[0], kvTokens.length > 1 ? kvTokens[1] : "" );
					}
				}
			}

			for ( Map.Entry<String, String> kv : params.entrySet() )
				formBuilder.add( kv.getKey(), kv.getValue() );

			FormBody requestBody = formBuilder.build();

			Request.Builder builder = new Request.Builder();
			builder.url( url );
			builder.header( "User-Agent", AppConfig.instance.getUserAgent() );
			// Always a form POST, even when the URL has no query and params is empty, in which
			// case the body is an empty form.
			builder.post( requestBody );

			Response resp = client.newCall( builder.build() ).execute();
			result.statusCode = resp.code();
			result.setBody( resp.body().string() );
		}
		catch ( IOException e )
		{
			result.error = e;
			result.markFailed( false );
		}

		return result;
	}

	/**
	 * Posts a multipart form: query-string pairs and then params become text parts in that order,
	 * and the file follows as a part named key, carrying its own file name and an octet-stream
	 * type.
	 */
	private static HttpResult<String> uploadFile( OkHttpClient client, String url, HashMap<String, String> params,
	                                              final String key, final File file )
	{
		final HttpResult<String> result = new HttpResult<String>();

		try
		{
			final MultipartBody.Builder mpb = new MultipartBody.Builder()
				.setType( MultipartBody.FORM );

			final int idx;
			if ( ( idx = url.indexOf( '?' ) ) > 0 )
			{
				String kv = url.substring( idx + 1 );
				url = url.substring( 0, idx );

				String tokens[] = kv.split( "&" );
				if ( tokens.length > 0 )
				{
					for ( int i = 0; i < tokens.length; i++ )
					{
						String kvTokens[] = tokens[i].split( "=", 2 );
						// Parts carry the value as written, with no URL decoding, so "a%20b"
						// reaches the server as those five characters.
						mpb.addFormDataPart( kvTokens[0], kvTokens.length > 1 ? kvTokens[1] : "" );
					}
				}
			}

			for ( Map.Entry<String, String> kv : params.entrySet() )
				mpb.addFormDataPart( kv.getKey(), kv.getValue() );

			mpb.addPart(
				MultipartBody.Part.createFormData( key, file.getName(), RequestBody.create( OCTET_STREAM_TYPE, file ) ) );

			MultipartBody requestBody = mpb.build();

			Request.Builder builder = new Request.Builder();
			builder.url( url );
			builder.header( "User-Agent", AppConfig.instance.getUserAgent() );
			builder.post( requestBody );

			Response resp = client.newCall( builder.build() ).execute();
			result.statusCode = resp.code();
			result.setBody( resp.body().string() );
		}
		catch ( IOException e )
		{
			result.error = e;
			result.markFailed( false );
		}

		return result;
	}

	/**
	 * Downloads the whole response into memory with the AppConfig credentials, then decodes only
	 * the first ZIP entry as UTF-8 text. With no entry the body stays null; the status code is
	 * recorded but not checked, and IOExceptions reach the caller.
	 */
	public static HttpResult<String> fetchZippedText( String path )
		throws IOException
	{
		final Request.Builder builder = new Request.Builder();
		builder.url( path );
		builder.header( "User-Agent", AppConfig.instance.getUserAgent() );

		OkHttpClient client = HttpHelper.getAuthenticatedClient( AppConfig.instance.authUser, AppConfig.instance
			.authPassword );
		Response resp = client.newCall( builder.build() ).execute();
		HttpResult<String> result = new HttpResult<String>();
		result.statusCode = resp.code();
		byte data[] = resp.body().bytes();
		ZipInputStream zipis = null;

		byte[] buffer = new byte[100 * 1024];

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ByteArrayInputStream bais = new ByteArrayInputStream( data );
		zipis = new ZipInputStream( bais );

		if ( zipis.getNextEntry() != null )
		{
			int count = 0;
			// count starts at 0 so the loop is entered; read gives -1 at the end of the entry,
			// which skips the write and ends the loop.
			while ( count >= 0 )
			{
				if ( ( count = zipis.read( buffer, 0, buffer.length ) ) >= 0 )
				{
					baos.write( buffer, 0, count );
				}
			}

			zipis.closeEntry();
			zipis.close();

			baos.close();
			final String text = new String( baos.toByteArray(), "utf-8" );
			result.body = text;
		}

		return result;
	}

	public static HttpResult<File> downloadToFile( final String url, File toFile ) throws IOException
	{
		return downloadFile( HttpHelper.getAuthenticatedClient(
			AppConfig.instance.authUser, AppConfig.instance.authPassword ), url, toFile );
	}

	public static HttpResult<String> fetchWithParamsDefault( final String url, Map<String, String> params )
	{
		return fetchStringWithParams(
			getAuthenticatedClient( AppConfig.instance.authUser, AppConfig.instance.authPassword ), url, params );
	}

	public static HttpResult<String> uploadFileDefault( String url, HashMap<String, String> params,
	                                                    final String key, final File file )
	{
		OkHttpClient client = getAuthenticatedClient( AppConfig.instance.authUser, AppConfig.instance.authPassword );
		return uploadFile( client, url, params, key, file );
	}

	/**
	 * Sends a GET through defaultClient, so no authenticator is set; the result is filled the same
	 * way as in fetchString.
	 */
	public static HttpResult<String> fetchStringStatus( final String url, boolean secure )
	{
		final HttpResult<String> result = new HttpResult<String>();

		try
		{
			Request.Builder builder = new Request.Builder();
			builder.url( url );
			builder.header( "User-Agent", AppConfig.instance.getUserAgent() );

			OkHttpClient client = defaultClient();
			final Response resp = client.newCall( builder.build() ).execute();
			result.statusCode = resp.code();
			result.setBody( resp.body().string() );
		}
		catch ( IOException e )
		{
			result.error = e;
			result.markFailed( false );
		}

		return result;
	}

	/**
	 * Returns true after starting a new watcher for url, or false when one is already running,
	 * whose callback is then replaced. Check, insert and start all happen under the watchers lock,
	 * so concurrent calls for one URL start a single thread.
	 */
	public static boolean watchServer( String url, boolean secured, RetryCallback callback )
	{
		synchronized ( watchers )
		{
			ConnectionWatcher oldWatcher = watchers.get( url );
			if ( oldWatcher != null )
			{
				oldWatcher.setCallback( callback );
				return false;
			}

			final ConnectionWatcher watcher = new ConnectionWatcher( url, true, callback );
			watchers.put( url, watcher );
			watcher.start();

			return true;
		}
	}

	/**
	 * Converts the query string to a form body as fetchStringWithParams does, without extra
	 * params; a URL with no '?' posts an empty form to the URL unchanged.
	 */
	private static HttpResult<String> fetchQueryString( OkHttpClient client, String url )
	{
		final HttpResult<String> result = new HttpResult<String>();

		try
		{
			final FormBody.Builder formBuilder = new FormBody.Builder();

			final int idx;
			if ( ( idx = url.indexOf( '?' ) ) > 0 )
			{
				String kv = url.substring( idx + 1 );
				url = url.substring( 0, idx );

				String tokens[] = kv.split( "&" );
				if ( tokens.length > 0 )
				{
					for ( int i = 0; i < tokens.length; i++ )
					{
						String kvTokens[] = tokens[i].split( "=", 2 );
						formBuilder.addEncoded( kvTokens[0], kvTokens.length > 1 ? kvTokens[1] : "" );
					}
				}
			}

			FormBody requestBody = formBuilder.build();

			Request.Builder builder = new Request.Builder();
			builder.url( url );
			builder.header( "User-Agent", AppConfig.instance.getUserAgent() );
			builder.post( requestBody );

			Response resp = client.newCall( builder.build() ).execute();
			result.statusCode = resp.code();
			result.setBody( resp.body().string() );
		}
		catch ( IOException e )
		{
			result.error = e;
			result.markFailed( false );
		}

		return result;
	}

	/**
	 * An error status still yields a body, so callers check isHttpOk or isSuccessful rather than
	 * only getBody.
	 */
	public static HttpResult<String> fetchDefault( final String url )
	{
		return fetchString( HttpHelper.getAuthenticatedClient(
			AppConfig.instance.authUser, AppConfig.instance.authPassword ), url );
	}

	/**
	 * Replaces every literal "charset=macintosh" in the fetched text with "charset=utf-8",
	 * changing only the text; a failed fetch with a null body is returned as it is.
	 */
	public static HttpResult<String> fetchTextUtf8( final String url )
	{
		HttpResult<String> result = fetchDefault( url );
		if ( result.body != null )
		{
			String text = result.body;
			text = text.replaceAll( "charset=macintosh", "charset=utf-8" );
			result.body = text;
		}

		return result;
	}

	public static HttpResult<String> fetchQueryDefault( final String url )
	{ return fetchQueryString( HttpHelper.getAuthenticatedClient( AppConfig.instance.authUser,
			AppConfig.instance.authPassword ), url ); }
}
