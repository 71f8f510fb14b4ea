/*
 * Calls HttpHelper against LocalServer and checks the HttpResult it returns: a plain GET, a form
 * POST that mixes query pairs and parameters, and three failures. A 404 and a refused login arrive
 * as replies with a status and no error, while a port with no listener gives an error.
 */
package com.obnomex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obnomex.AppTestBase;
import com.obnomex.p4p.AppConfig;
import com.obnomex.stubs.server.LocalServer;

import org.junit.Test;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class HttpHelperTest extends AppTestBase {

	@Test
	public void authenticatedGetAndFormPostReachTheServer() {
		String base = LocalServer.baseUrl();
		HttpResult<String> list = HttpHelper.fetchDefault(base + "/pdf/companies_v2.json");
		assertTrue(list.isHttpOk());
		// The company list must come back as a JSON array.
		assertTrue(list.getBody().startsWith("["));

		// query pairs go into the body as they stand (already encoded), params are encoded
		HttpResult<String> posted = HttpHelper.fetchWithParamsDefault(base + "/p4p/reports/licence?udid=a%26b=c",
				Collections.singletonMap("status", "gültig & neu"));
		assertTrue(posted.isSuccessful());
		assertTrue(posted.getBody().contains("ok"));
		// The licence log keeps every report made so far; the last one is from this post.
		List<Map<String, Object>> reports = LocalServer.get().reports("licence");
		// The server decodes the value once, so "a%26b=c" arriving as "a&b=c" shows the pair was
		// sent unchanged; had it been encoded again, the server would have seen "a%26b=c".
		assertEquals("a&b=c", reports.get(reports.size() - 1).get("udid"));
		assertEquals("gültig & neu", reports.get(reports.size() - 1).get("status"));
	}

	@Test
	public void errorRepliesWrongCredentialsAndNoServerAreFailures() throws Exception {
		String base = LocalServer.baseUrl();
		HttpResult<String> missing = HttpHelper.fetchDefault(base + "/pdf/nothing-here.json");
		assertEquals(404, missing.statusCode);
		assertFalse(missing.isSuccessful());

		// the authenticator answers the challenge once, then gives the 401 back
		HttpResult<String> refused = HttpHelper.fetchStringWithParams(
				HttpHelper.getAuthenticatedClient(AppConfig.instance.authUser, "falsch"), base + "/p4p/reports/licence",
				Collections.singletonMap("udid", "x"));
		// A wrong password still produces an HTTP reply: status 401, no error, and not counted as
		// a success.
		assertEquals(401, refused.statusCode);
		assertNull(refused.getError());
		assertFalse(refused.isSuccessful());

		int port;
		// Binding to port 0 lets the system pick a free port; the try-with-resources closes the
		// socket again, so nothing listens there when the fetch runs.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		HttpResult<String> unreachable = HttpHelper.fetchDefault("http://127.0.0.1:" + port + "/pdf/companies_v2.json");
		assertFalse(unreachable.isSuccessful());
		// A failed connection sets an error, unlike the 404 and 401 cases.
		assertNotNull(unreachable.getError());
	}
}
