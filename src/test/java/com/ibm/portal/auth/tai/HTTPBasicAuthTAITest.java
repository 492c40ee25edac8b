/*
 * Exercises the basic-authentication interceptor end to end: each test builds properties, starts
 * it behind an embedded Jetty host on a free loopback port and sends real HTTP requests. The host
 * answers with the interceptor's status and challenge, with "authenticated as" plus the principal
 * and subject principal names, or with "unauthenticated" when the interceptor does not claim the
 * request, so the body shows which path was taken.
 */
package com.ibm.portal.auth.tai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.websphere.security.WebTrustAssociationFailedException;

import host.TaiServer;

import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.junit.After;
import org.junit.Test;

public class HTTPBasicAuthTAITest {

	private static final String PORTAL = "/wps/myportal/home";
	private static final String WEBDAV = "Microsoft-WebDAV-MiniRedir/6.1.7601";

	private Server server;

	@After
	public void stop() throws Exception {
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void initializeFailsOnABadEntryKeepingTheCause() {
		// The Java literal is a\b, a backslash escaping no asterisk; the URL entry has an invalid
		// percent escape, so its failure comes from URI parsing.
		assertInitializeFails("userAgentWhiteList", "a\\b", IllegalEscapingException.class);
		assertInitializeFails("urlWhiteList", "/wps/%zz", URISyntaxException.class);
	}

	@Test
	public void challengesARequestWithoutCredentials() throws Exception {
		start("urlWhiteList", "/wps/myportal/*");
		HttpURLConnection con = get(PORTAL);
		assertEquals(401, con.getResponseCode());
		assertEquals("Basic Realm=\"Example\"", con.getHeaderField("WWW-Authenticate"));

		con = get(PORTAL, "X-IBM-XHR", "true");
		assertEquals(401, con.getResponseCode());
		// The X-IBM-XHR header swaps the Basic challenge for an IBMXHR one.
		assertEquals("IBMXHR", con.getHeaderField("WWW-Authenticate"));
	}

	@Test
	public void logsInARegistryUser() throws Exception {
		start("urlWhiteList", "/wps/myportal/*");
		// The password itself holds a colon, so only the first colon may split user from password.
		HttpURLConnection con = get(PORTAL, "Authorization", basic("alice:open:sesame"));
		assertEquals(200, con.getResponseCode());
		String body = body(con);
		assertTrue(body, body.startsWith("authenticated as alice,"));
		// Subject principal names follow the comma, and authors must be among them.
		assertTrue(body, body.contains(" authors"));
	}

	@Test
	public void challengesAWrongOrEmptyPassword() throws Exception {
		start("urlWhiteList", "/wps/myportal/*");
		// The first request sends only the text after the second colon as password, the second an
		// empty one.
		assertEquals(401, get(PORTAL, "Authorization", basic("alice:sesame")).getResponseCode());
		assertEquals(401, get(PORTAL, "Authorization", basic("alice:")).getResponseCode());
	}

	@Test
	public void stripsTheDomainSentByTheWebDAVMiniRedirector() throws Exception {
		start("userAgentWhiteList", "Microsoft-WebDAV-MiniRedir*");
		// The literal is DOMAIN\bob; the login must use the name after the backslash.
		HttpURLConnection con = get("/dav", "User-Agent", WEBDAV, "Authorization", basic("DOMAIN\\bob:builder"));
		assertEquals(200, con.getResponseCode());
		assertTrue(body(con).startsWith("authenticated as bob,"));
	}

	@Test
	public void blacklistsWinOverWhitelists() throws Exception {
		// Both requests fall under the URL whitelist, yet the user-agent blacklist and the
		// ends-with URL blacklist keep the interceptor from claiming them.
		start("urlWhiteList", "/wps/*", "userAgentBlackList", "Mozilla*", "urlBlackList", "*/public");
		assertEquals("unauthenticated", body(get(PORTAL, "User-Agent", "Mozilla/5.0 (Windows NT 10.0)")));
		assertEquals("unauthenticated", body(get("/wps/public")));
	}

	@Test
	public void challengesAWhitelistedUrlOrUserAgentToken() throws Exception {
		start("urlWhiteList", "/wps/myportal/*", "userAgentWhiteList", "Microsoft-WebDAV-MiniRedir*");
		assertEquals(401, get(PORTAL).getResponseCode());
		// /dav is on no URL list, so this is claimed only because the user-agent entry matches the
		// trailing product token; the same text inside parentheses alone is not enough.
		assertEquals(401, get("/dav", "User-Agent", "Java (" + WEBDAV + ") " + WEBDAV).getResponseCode());
		assertEquals("unauthenticated", body(get("/dav", "User-Agent", "Java (" + WEBDAV + ")")));
	}

	@Test
	public void passesEverythingWhenNotEnabled() throws Exception {
		// This overrides the enabled value start sets, and even a match-all whitelist is then
		// ignored.
		start("enabled", "false", "urlWhiteList", "*");
		assertEquals("unauthenticated", body(get(PORTAL)));
	}

	@Test
	public void matchesRegularExpressionsWithUseRegExp() throws Exception {
		start("useRegExp", "true", "urlWhiteList", "/wps/(my)?portal/.+");
		assertEquals(401, get("/wps/portal/home").getResponseCode());
		// .+ needs at least one character after portal/, so this path is not claimed.
		assertEquals("unauthenticated", body(get("/wps/portal/")));
	}

	/**
	 * The fail call throws an assertion error, which the catch does not take, so initialize must
	 * throw for the test to pass.
	 */
	private void assertInitializeFails(String key, String entry, Class<?> cause) {
		Properties props = new Properties();
		props.setProperty(key, entry);
		try {
			new HTTPBasicAuthTAI().initialize(props);
			fail(entry);
		} catch (WebTrustAssociationFailedException e) {
			assertSame(cause, e.getCause().getClass());
		}
	}

	private void start(String... keysAndValues) throws Exception {
		Properties props = new Properties();
		// Defaults go in first so the pairs can override them.
		props.setProperty("enabled", "true");
		props.setProperty("authenticationRealm", "Example");
		for (int i = 0; i < keysAndValues.length; i += 2) {
			props.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		// Port 0 takes a free port, read back by get; stopping the server in stop also cleans up
		// the interceptor.
		server = TaiServer.start(new HTTPBasicAuthTAI(), props, 0);
	}

	private HttpURLConnection get(String path, String... headers) throws Exception {
		URL url = new URL("http://127.0.0.1:" + server.getURI().getPort() + path);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		for (int i = 0; i < headers.length; i += 2) {
			con.setRequestProperty(headers[i], headers[i + 1]);
		}
		return con;
	}

	private static String basic(String credentials) {
		// Credentials go out as UTF-8 bytes in the standard Base64 alphabet.
		return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
	}

	private static String body(HttpURLConnection con) throws Exception {
		try (Scanner scanner = new Scanner(con.getInputStream(), "UTF-8")) {
			// The \A delimiter makes next() return the whole stream and trim drops the println
			// line end; getInputStream throws on a 401, so this serves only successful responses.
			return scanner.useDelimiter("\\A").next().trim();
		}
	}
}
