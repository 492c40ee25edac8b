/*
 * Starts the header-trusting interceptor with X-User as its header, then checks that a request
 * carrying that header is authenticated as the header value, while one without it is not claimed.
 */
package mil.peldaren.tai.test;

import static org.junit.Assert.assertEquals;

import host.TaiServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.junit.Test;

public class ArmyTestTAITest {

	@Test
	public void assertsTheUserNamedInTheHeader() throws Exception {
		Properties props = new Properties();
		props.setProperty("useHeaderName", "X-User");
		Server server = TaiServer.start(new ArmyTestTAI(), props, 0);
		try {
			URL url = new URL("http://127.0.0.1:" + server.getURI().getPort() + "/any");
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestProperty("X-User", "carol");
			assertEquals(200, con.getResponseCode());
			// No subject comes back, so the body holds only the principal.
			assertEquals("authenticated as carol", read(con.getInputStream()));

			// openStream sends no X-User header.
			assertEquals("unauthenticated", read(url.openStream()));
		} finally {
			server.stop();
		}
	}

	private static String read(InputStream in) {
		try (Scanner scanner = new Scanner(in, "UTF-8")) {
			return scanner.useDelimiter("\\A").next().trim();
		}
	}
}
