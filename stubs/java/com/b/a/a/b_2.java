/*
 * STAND-IN, not the real thing: the user name and password of an HTTP authentication, under the
 * obfuscated name the app's code uses, taken by the authenticator com.b.a.a.c. The OkHttp
 * authentication library it comes from is not served by any package registry.
 */
package com.b.a.a;

public final class b_2 {

	private final String userName;
	private final String password;

	public b_2(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	public final String getUserName() {
		return userName;
	}

	public final String getPassword() {
		return password;
	}
}
