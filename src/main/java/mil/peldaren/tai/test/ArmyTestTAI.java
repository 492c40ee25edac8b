/*
 * Trust association interceptor that accepts a request when a configured header is present and
 * asserts that header's value as the authenticated user name. initialize must run first: it
 * creates the logger every other method uses and may replace the default header name SMUSER with
 * the useHeaderName property. The container asks isTargetInterceptor whether this interceptor
 * handles a request, then calls negotiateValidateandEstablishTrust, which builds the TAIResult
 * from the same header.
 */
package mil.peldaren.tai.test;

import com.ibm.websphere.security.WebTrustAssociationException;
import com.ibm.websphere.security.WebTrustAssociationFailedException;
import com.ibm.wsspi.security.tai.TAIResult;
import com.ibm.wsspi.security.tai.TrustAssociationInterceptor;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ArmyTestTAI implements TrustAssociationInterceptor {

	/**
	 * Not final because initialize may overwrite it; both request methods read the header named
	 * here.
	 */
	private String REQUIREDHEADER = "SMUSER";
	private final String REQUIREDHEADER_KEY = "useHeaderName";
	/**
	 * Assigned only in initialize, so calling cleanup or either request method before it throws
	 * NullPointerException.
	 */
	private Logger logger;
	private final String classname = this.getClass().getName();

	public ArmyTestTAI() {
	}

	public void cleanup() {
		logger.entering(classname, "cleanup()");
		logger.exiting(classname, "cleanup()");

	}

	public String getType() {
		return "DEMO TAI ONLY _ DO NOT DEPLOY TO PRODUCTION";
	}

	public String getVersion() {
		return ".01";
	}

	/**
	 * Returns 0 to report successful setup; null props or an absent property keep the default
	 * header name.
	 */
	public int initialize(Properties props)
			throws WebTrustAssociationFailedException {
		// get a logger to log to
		logger = Logger.getLogger(this.getClass().getName());
		logger.entering(classname, "initialize(props)", new Object[] { props });

		// now lets look at the props and see if something's been asked for.
		if (props != null) {
			String useHeader = props.getProperty(REQUIREDHEADER_KEY);
			if (useHeader != null) {
				REQUIREDHEADER = useHeader;
			}
		}
		logger.logp(Level.INFO, classname, "initialize(props)",
				"set required header to: " + REQUIREDHEADER + ".");
		logger.exiting(classname, "initialize(props)");

		// return 0 for success
		return 0;
	}

	public boolean isTargetInterceptor(HttpServletRequest req)
			throws WebTrustAssociationException {
		// log this step
			logger.entering(classname, "isTargetInterceptor(req)", new Object[] { req });
		//return value
		boolean retval = false;

		//if the required header is there, then we are ok, else we're not allowed to do anything.
		if (req.getHeader(REQUIREDHEADER) != null) {
			logger.logp(
					Level.INFO,
					classname,
					"isTargetInterceptor(req)",
					"found required header: " + REQUIREDHEADER
							+ ". This TAI will handle.");
			// Only the header's presence is checked here, not its value.
			retval = true;
		} else {
			logger.logp(
					Level.WARNING,
					classname,
					"isTargetInterceptor(req)",
					"required header: " + REQUIREDHEADER
							+ " not found. This TAI will not handle.");
		}

		
		logger.exiting(classname, "isTargetInterceptor(req)");
		return retval;
	}

	public TAIResult negotiateValidateandEstablishTrust(HttpServletRequest req,
			HttpServletResponse rsp) throws WebTrustAssociationFailedException {
		// log this step
		logger.entering(classname, "negotiateValidateandEstablishTrust(req, res)", new Object[] { req, rsp });
		
		TAIResult retval = null;
		// Checks the header again, so a request arriving without it gets a null result instead of
		// an asserted user.
		if (req.getHeader(REQUIREDHEADER) != null) {
			String username = req.getHeader(REQUIREDHEADER);
			logger.logp(
					Level.INFO,
					classname,
					"negotiateValidateandEstablishTrust(req, res)",
					"asserting user: " + username);
			// SC_OK (200) reports that trust was established, and the header value becomes the
			// user, e.g. header SMUSER: user1 asserts user1.
			retval = TAIResult.create(
					HttpServletResponse.SC_OK, username);
		    // Writes to standard output as well, so each asserted user also shows in the console
		    // log.
		    System.out.println("WARNING. NON SECURE TAI IN PLACE ASSERTING USER: "+ username);
		}

		// The result, possibly null, is passed to exiting so it appears in the trace.
		logger.exiting(classname, "negotiateValidateandEstablishTrust(req, res)", retval);

		
		return retval;
	}
}
