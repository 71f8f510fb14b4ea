/*
 * Market session that adds only a debug flag to PayLibProvider; when the flag is set the
 * constructor logs the session start, and isDebug exposes the flag to callers.
 */
package com.obnomex.paylib.market;

import android.content.Context;
import android.util.Log;

import com.obnomex.paylib.SessionHooks;
import com.obnomex.paylib.impl.PayLibProvider;

/**
 * The Market session of an app that brings its own Market key (UserSession.init(Context, key,
 * debug)); the license key may be replaced by the server's config.
 */
public final class MarketSession extends PayLibProvider {

	private final boolean debug;

	public MarketSession(Context context, SessionHooks hooks, boolean debug) {
		super(context, hooks);
		this.debug = debug;
		if (debug) {
			Log.d("MarketSession", "Market session started");
		}
	}

	public boolean isDebug() {
		return debug;
	}
}
