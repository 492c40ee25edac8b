/*
 * Stand-in for the application server that loads a trust association interceptor (TAI): an
 * embedded Jetty host that creates the TAI from its class name, initializes it with a properties
 * file and passes every HTTP request through it, as the server does before the application.
 */
package host;

import com.ibm.websphere.security.WebTrustAssociationException;
import com.ibm.wsspi.security.tai.TAIResult;
import com.ibm.wsspi.security.tai.TrustAssociationInterceptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.Principal;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.component.LifeCycle;

public class TaiServer extends HttpServlet {

	private final TrustAssociationInterceptor tai;

	private TaiServer(TrustAssociationInterceptor tai) {
		this.tai = tai;
	}

	/**
	 * Arguments: the TAI's class name, its properties file and the port.
	 */
	public static void main(String[] args) throws Exception {
		String className = args.length > 0 ? args[0] : "com.ibm.portal.auth.tai.HTTPBasicAuthTAI";
		String file = args.length > 1 ? args[1] : "stubs/basic-auth-tai.properties";
		int port = args.length > 2 ? Integer.parseInt(args[2]) : 8080;
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		}
		TrustAssociationInterceptor tai = (TrustAssociationInterceptor) Class.forName(className).getDeclaredConstructor().newInstance();
		Server server = start(tai, props, port);
		System.out.println("listening on " + server.getURI());
		server.join();
	}

	/**
	 * Initializes the TAI and serves every path through it on loopback; port 0 takes a free port,
	 * which server.getURI() tells. The TAI is cleaned up when the server stops.
	 */
	public static Server start(final TrustAssociationInterceptor tai, Properties props, int port) throws Exception {
		tai.initialize(props);
		System.out.println(tai.getType() + " " + tai.getVersion());
		Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new TaiServer(tai)), "/*");
		server.setHandler(context);
		server.setStopAtShutdown(true);
		server.addLifeCycleListener(new AbstractLifeCycle.AbstractLifeCycleListener() {
			public void lifeCycleStopped(LifeCycle event) {
				tai.cleanup();
			}
		});
		server.start();
		return server;
	}

	protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		String body;
		try {
			if (tai.isTargetInterceptor(req)) {
				TAIResult result = tai.negotiateValidateandEstablishTrust(req, res);
				if (result.getStatus() != HttpServletResponse.SC_OK) {
					res.setStatus(result.getStatus());
					return;
				}
				body = "authenticated as " + result.getAuthenticatedPrincipal();
				if (result.getSubject() != null) {
					body += ", subject principals";
					for (Principal principal : result.getSubject().getPrincipals()) {
						body += " " + principal.getName();
					}
				}
			} else {
				body = "unauthenticated";
			}
		} catch (WebTrustAssociationException e) {
			throw new ServletException(e);
		}
		res.setContentType("text/plain");
		res.getWriter().println(body);
	}
}
