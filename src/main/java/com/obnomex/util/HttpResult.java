package com.obnomex.util;

/**
 * successful starts true and only markFailed clears it; the handle argument is ignored.
 */
public final class HttpResult<T>
{
	protected boolean successful = true;
	protected int statusCode = 0;
	protected Throwable error;
	protected T body;

	public final void setBody( T t )
	{ this.body = t; }

	public final void markFailed( boolean handle )
	{
		this.successful = false;
	}

	/**
	 * True only for status 200 with no transport failure.
	 */
	public final boolean isHttpOk()
	{ return ( statusCode == 200 && successful ); }

	public final T getBody()
	{ return body; }

	/**
	 * False after a transport failure or for an HTTP error status (400 and above).
	 */
	public final boolean isSuccessful()
	{ return successful && statusCode < 400; }

	public final Throwable getError()
	{ return error; }
}
