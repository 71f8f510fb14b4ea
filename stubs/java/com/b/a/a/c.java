/*
 * STAND-IN, not the real thing: an OkHttp authenticator, under the obfuscated name the app's code
 * uses, that answers a 401 challenge with HTTP Basic credentials (com.b.a.a.b_2). The OkHttp
 * authentication library it comes from is not served by any package registry.
 */
package com.b.a.a;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public final class c implements Authenticator {

	private final b_2 credentials;

	public c(b_2 credentials) {
		this.credentials = credentials;
	}

	/**
	 * Adds the Authorization header to the request that got the 401; gives up (null) when that
	 * request already carried one, or when there are no credentials.
	 */
	@Override
	public Request authenticate(Route route, Response response) throws IOException {
		Request request = response.request();
		if (request.header("Authorization") != null || credentials == null
				|| credentials.getUserName() == null || credentials.getPassword() == null) {
			return null;
		}
		String header = Credentials.basic(credentials.getUserName(), credentials.getPassword());
		return request.newBuilder().header("Authorization", header).build();
	}
}
