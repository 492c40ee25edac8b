package com.ibm.portal.auth.tai;

import com.ibm.websphere.security.WebTrustAssociationFailedException;
import com.ibm.wps.util.Base64;
import com.ibm.wsspi.security.auth.callback.WSCallbackHandlerFactory;
import com.ibm.wsspi.security.tai.TAIResult;
import com.ibm.wsspi.security.tai.TrustAssociationInterceptor;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/***************************************************************
* This TAI performs basic authentication. 
 * The required parameters are 
 * enabled (default false)
 * loginTarget the loginTarget (default Portal_LTPA), the configuration to use for WAS login
 * authenticationRealm the authentication realm (default WPS), this is also used in the 
 * WWW-Authenticate header
 * 
 * 
 * blacklist / whitelist
 * All are optional. A request is only intercepted if it matches a whitelist entry
 * and no blacklist entry.
 * The userAgentBlackList is a space-separated list of user agent patterns that 
 * should not be authenticated. 
 * 
 * parameter:
 * 
 * userAgentBlackList (default none) 
 *       Space separated userAgent strings. If any of those is contained in the 
 *       requests user agent strings everything until the first opening bracket 
 *       or the next space, whichever comes first are used to check if a request 
 *       should be intercepted. Note, that this operation is by nature case sensitive.
 * userAgentWhiteList (default none) 
 *       Space separated userAgent strings. If any of those is contained in the 
 *       requests user agent string everything until the first opening bracket 
 *       or the next space, whichever comes first are used to check if a request 
 *       should be intercepted. Note, that this operation is by nature case sensitive.
 * urlBlackList (default none)
 *       As userAgentBlackList but for URLs.
 * urlWhiteList (default none)
 *       As userAgentWhiteList but for URLs.
 * 
 * useRegExp (default false)
 * 		Interpret the entries in the black / white lists as Java regular expressions.
 * 
 * Notes concerning the matching of userAgents/urls and list entries:
 * case sensitive
 * In order to allow wildcards in the list entries there is a basic concept of escaping.
 * A star '*' serves as wildcard for any char. A '\' is used to escape the star to treat 
 * as normal char. Following the escape '\' char only a '*' or a '\' is allowed. 
 * Any other combination is illegal and results in an error. In this case the TAI is not 
 * enabled.
 * If you want to use regular expressions then set the useRegExp parameter. In this case 
 * the entries are interpreted as Java regular expressions. The syntax is  
 * defined in the Javadoc of the Java Pattern class.
 * 
 * Examples:
 *        Test*  userAgentString.startsWith("Test") 
 *        *Test  userAgentString.endsWith("Test") 
 *        Bond\*James  userAgentString.equals("Bond*James") 
 *        *Bond\*James*  userAgentString.matches(".*Bond\*James.*") 
 *
 * 
 * www-authenticate header
 * The challenge sent to the client uses the header
 * WWW-Authenticate: Basic Realm="realm_name"
 */
public class HTTPBasicAuthTAI
	implements TrustAssociationInterceptor 
 	{
	private static final String COPYRIGHT = "Licensed Materials - Property of Examplesoft, 5724-E76, 5655-R17, and 5655-M44, (C) Copyright Examplesoft 2001, 2007 - All Rights reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Examplesoft."; //$NON-NLS-1$
	
	private static final String VERSION = "WebSphere Portal HTTP Basic Authentication TAI 0.1"; //$NON-NLS-1$
	private static final String HEADER_AUTHORIZATION = "Authorization"; //$NON-NLS-1$
	private static final String HEADER_USER_AGENT = "User-Agent"; //$NON-NLS-1$
	private static final String MESSAGE_RESOURCE = "com.ibm.portal.auth.tai.resources.BasicAuthTAIMessages"; //$NON-NLS-1$
	private static final String BASIC_LOGIN_TARGET_KEY = "loginTarget"; //$NON-NLS-1$
	private static final String AUTHENTICATION_REALM_KEY = "authenticationRealm"; //$NON-NLS-1$
	private static final String IS_REGEXP_KEY = "useRegExp"; //$NON-NLS-1$
	private static final String IS_ENABLED_KEY = "enabled"; //$NON-NLS-1$
	private static final String USER_AGENT_BLACK_LIST_KEY = "userAgentBlackList"; //$NON-NLS-1$
	private static final String USER_AGENT_WHITE_LIST_KEY = "userAgentWhiteList"; //$NON-NLS-1$
	private static final String URL_BLACK_LIST_KEY = "urlBlackList"; //$NON-NLS-1$
	private static final String URL_WHITE_LIST_KEY = "urlWhiteList"; //$NON-NLS-1$

	
	private static final String BASIC_LOGIN_TARGET_DEFAULT = "Portal_LTPA"; //$NON-NLS-1$
	private static final String AUTHENTICATION_REALM_DEFAULT = "WPS"; //$NON-NLS-1$
	private static final String IS_REGEXP_DEFAULT = "false"; //$NON-NLS-1$
	private static final String IS_ENABLED_DEFAULT = "false"; //$NON-NLS-1$
	private static final String X_IBM_XHR = "X-IBM-XHR"; //$NON-NLS-1$
	private static final String X_IBM_XHR_Header = "IBMXHR"; //$NON-NLS-1$
	
	private static final char JOKER = '*';

	
	private Logger _logger;
	
	private boolean isEnabled;
	private boolean interpretAsRegexp;
	private String basicLoginTarget;
	private String authenticationRealm;
	
	private PatternMatcher userAgentBlackList[];
	private PatternMatcher userAgentWhiteList[];
	private PatternMatcher urlBlackList[];
	private PatternMatcher urlWhiteList[];
	private static final PatternMatcher emptyList[]=new PatternMatcher[0]; 
	
	private String wwwAuthenticateHeader;

	private static final String MS_MINI_REDIR = "Microsoft-WebDAV-MiniRedir"; //$NON-NLS-1$
	
	/**
	 * Initializes the HTTPBasicAuthTAI.
	 * 
	 * This method is called after the instantiation of the TAI by the WebSphere
	 * to initialize the inner state of the TAI.
	 * 
	 * @param props
	 *            the properties
	 * @return int always 0
	 *         
	 * @throws WebTrustAssociationFailedException
	 *             if an error occurred while reading the properties
	 * @see com.ibm.wsspi.security.tai.TrustAssociationInterceptor#initialize(java.util.Properties)
	 */
	public int initialize(Properties props)
		throws WebTrustAssociationFailedException {
		_logger=Logger.getLogger("com.ibm.portal.auth.tai.HTTPBasicAuthTAI");  //$NON-NLS-1$

		_logger.entering(_logger.getName(),"initialize",props); //$NON-NLS-1$

		// Only the literal "true", in any case, enables the TAI; any other value or a missing key
		// leaves it disabled.
		isEnabled=Boolean.valueOf(props.getProperty(IS_ENABLED_KEY,IS_ENABLED_DEFAULT)).booleanValue();
		basicLoginTarget=props.getProperty(BASIC_LOGIN_TARGET_KEY,BASIC_LOGIN_TARGET_DEFAULT);
		authenticationRealm=props.getProperty(AUTHENTICATION_REALM_KEY,AUTHENTICATION_REALM_DEFAULT);
		
		//create the www-authenticate header
		StringBuffer sb=new StringBuffer(32);
		sb.append("Basic Realm=\""); //$NON-NLS-1$
		sb.append(authenticationRealm);
		sb.append('"');
		
		wwwAuthenticateHeader=sb.toString();
		
		
		// Must be read before the lists are built, since initList checks this flag to choose how
		// to compile every entry.
		interpretAsRegexp=Boolean.valueOf(props.getProperty(IS_REGEXP_KEY,IS_REGEXP_DEFAULT)).booleanValue();
		

		
		// An empty or missing list yields the shared empty array, so the loops in
		// isTargetInterceptor never meet null.
		try {
			userAgentBlackList=initList(props.getProperty(USER_AGENT_BLACK_LIST_KEY,null),false);
			userAgentWhiteList=initList(props.getProperty(USER_AGENT_WHITE_LIST_KEY,null),false);
			urlBlackList=initList(props.getProperty(URL_BLACK_LIST_KEY,null),true);
			urlWhiteList=initList(props.getProperty(URL_WHITE_LIST_KEY,null),true);
		} catch (URISyntaxException e) {
			// Clears the flag before throwing so a failed initialization leaves the interceptor
			// inactive.
			isEnabled=false;
			WebTrustAssociationFailedException de = new WebTrustAssociationFailedException("Initialization of com.ibm.portal.auth.tai.HTTPBasicAuthTAI failed"); //$NON-NLS-1$
			de.initCause(e);
			throw de;
		} catch (IllegalEscapingException e) {
			isEnabled=false;
			WebTrustAssociationFailedException de = new WebTrustAssociationFailedException("Initialization of com.ibm.portal.auth.tai.HTTPBasicAuthTAI failed"); //$NON-NLS-1$
			de.initCause(e);
			throw de;
		}
		_logger.logp(Level.FINE,_logger.getName(),"initialize","loginTarget {0}",basicLoginTarget); //$NON-NLS-1$ //$NON-NLS-2$
		_logger.logp(Level.FINE,_logger.getName(),"initialize","authenticationRealm {0}",authenticationRealm); //$NON-NLS-1$ //$NON-NLS-2$
		_logger.logp(Level.FINE,_logger.getName(),"initialize","enabled {0}",Boolean.valueOf(isEnabled)); //$NON-NLS-1$ //$NON-NLS-2$
		_logger.logp(Level.FINE,_logger.getName(),"initialize","useRegExp {0}",Boolean.valueOf(interpretAsRegexp)); //$NON-NLS-1$ //$NON-NLS-2$
		_logger.logp(Level.FINE,_logger.getName(),"initialize","userAgentBlackList {0}",patternArrayToString(userAgentBlackList)); //$NON-NLS-1$ //$NON-NLS-2$
		_logger.logp(Level.FINE,_logger.getName(),"initialize","userAgentWhiteList {0}",patternArrayToString(userAgentWhiteList)); //$NON-NLS-1$ //$NON-NLS-2$
		_logger.logp(Level.FINE,_logger.getName(),"initialize","urlBlackList {0}",patternArrayToString(urlBlackList)); //$NON-NLS-1$ //$NON-NLS-2$
		_logger.logp(Level.FINE,_logger.getName(),"initialize","urlWhiteList {0}",patternArrayToString(urlWhiteList)); //$NON-NLS-1$ //$NON-NLS-2$

		_logger.exiting(_logger.getName(),"initialize","0"); //$NON-NLS-1$ //$NON-NLS-2$

		return 0;
		}

	/**
	 * Checks if a request is targeted for the HTTPBasicAuthTAI.
	 * The request is targeted for the TAI if neither its User-Agent tokens nor its URL
	 * match a blacklist entry and either of them matches a whitelist entry.
	 * @param req
	 *            the request
	 * @return boolean <code>true</code>: if the TAI wants to handle the
	 *         request
	 * @see com.ibm.wsspi.security.tai.TrustAssociationInterceptor#isTargetInterceptor(javax.servlet.http.HttpServletRequest)
	 */
	public boolean isTargetInterceptor(HttpServletRequest req) {
		_logger.entering(_logger.getName(),"isTargetInterceptor",req); //$NON-NLS-1$
		
		if (!isEnabled) {
			_logger.exiting(_logger.getName(),"isTargetInterceptor - not enabled ",Boolean.FALSE); //$NON-NLS-1$
			return false;
		}
		// Matching is done per token outside parentheses, so a blacklist entry never sees text
		// inside comments such as "(Windows NT)".
		List userAgentHeader = parseUserAgentHeader(req.getHeader(HEADER_USER_AGENT));
		// User Agent Black List; Exit if matched
		for (int i = 0; i < userAgentBlackList.length; i++) {
			for (int j = 0; j < userAgentHeader.size(); j++) {
				if (userAgentBlackList[i].matches((String) userAgentHeader.get(j))) {
					_logger.exiting(_logger.getName(),"isTargetInterceptor matched user agent " + userAgentBlackList[i],Boolean.FALSE); //$NON-NLS-1$
					return false;
				}
			}
		}
		//construct URL to avoid problems with urlencoding etc.
		StringBuffer reqUriBuffer = new StringBuffer(256);
		String contextPath = req.getContextPath();
		String servletPath = req.getServletPath();
		String pathInfo = req.getPathInfo();

		if (contextPath != null) {
			reqUriBuffer.append(contextPath);
		}
		if (servletPath != null) {
			reqUriBuffer.append(servletPath);
		}
		if (pathInfo != null) {
			reqUriBuffer.append(pathInfo);
		}
		String reqUri = reqUriBuffer.toString();
		_logger.logp(Level.FINEST,_logger.getName(),"isTargetInterceptor","request url: {0}",reqUri); //$NON-NLS-1$ //$NON-NLS-2$

		// URL black List; Exit if matched
		for (int i = 0; i < urlBlackList.length; i++) {
			if (urlBlackList[i].matches(reqUri)) {
				_logger.exiting(_logger.getName(),"isTargetInterceptor mateched url: "+urlBlackList[i],Boolean.FALSE); //$NON-NLS-1$
				return false;
			}
		}
		// User Agent white List; Exit if matched
		for (int i = 0; i < userAgentWhiteList.length; i++) {
			for (int j = 0; j < userAgentHeader.size(); j++) {
				if (userAgentWhiteList[i].matches((String) userAgentHeader.get(j))) {
					_logger.exiting(_logger.getName(),"isTargetInterceptor matched user agent " + userAgentWhiteList[i],Boolean.TRUE); //$NON-NLS-1$
					return true;
				}
			}
		}

		// URL White List; Exit if matched and return true as 
		// a matched black List entry has already been handled.
		for (int i = 0; i < urlWhiteList.length; i++) {
			if (urlWhiteList[i].matches(reqUri)) {
				_logger.exiting(_logger.getName(),"isTargetInterceptor matched url " + urlWhiteList[i],Boolean.TRUE); //$NON-NLS-1$
				return true;
			}
		}
		_logger.exiting(_logger.getName(),"isTargetInterceptor - no match at all",Boolean.FALSE); //$NON-NLS-1$
		// With both whitelists empty, this is always the outcome.
		return false;
	}

	/**
	 * Try to authenticate the user.
	 * The authorization header has to be present and has to contain
	 * a basic auth header. Otherwise the TAI returns a 401.
	 * @param req
	 *            the request
	 * @param res
	 *            the response
	 * @return TAIResult the result from the Trust Association Interceptor
	 *         processing
	 * @throws WebTrustAssociationFailedException
	 *             as declared by the interface
	 * @see com.ibm.wsspi.security.tai.TrustAssociationInterceptor#negotiateValidateandEstablishTrust(javax.servlet.http.HttpServletRequest,javax.servlet.http.HttpServletResponse)
	 */
	public TAIResult negotiateValidateandEstablishTrust(HttpServletRequest req, HttpServletResponse res)
		throws WebTrustAssociationFailedException {
		_logger.entering(_logger.getName(),"negotiateValidateandEstablishTrust",new Object[] { req, res }); //$NON-NLS-1$

		TAIResult taiResult;
		
		String pauth = req.getHeader(HEADER_AUTHORIZATION);

		// The scheme prefix is matched case sensitively with exactly one space; anything else is
		// answered with a new challenge.
		if (pauth == null || pauth.equals("") || !pauth.startsWith("Basic ")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			taiResult = challengeClient(req, res);
		} else {
			String userID=null;
			String password="";

			try {
				// Six characters skip "Basic ". Example: "Basic dTpw" decodes to "u:p", giving
				// user "u" and password "p".
				String lp = new String(Base64.decode(pauth.substring(6), '='),"UTF-8");  //$NON-NLS-1$ //$NON-NLS-2$

				// Splits at the first colon only, so a password may itself contain colons; with no
				// colon the password stays empty.
				int colon = lp.indexOf(':');
				if (colon == -1) {

					userID=lp;
				} else {
	
					userID = lp.substring(0, colon);
					 password = lp.substring(colon + 1);
				}

				//windows clients send username in <domain>\<username> format with the header send by the Microsoft-WebDAV-MiniRedir. Try to find and replace it
				if (isMiniRedir(req)) {
					_logger.logp(Level.FINEST, _logger.getName(), "stripping the domain from the userID token:", userID);
					userID = getUserNameFromDomainAndUserName(userID); 
				}

				_logger.logp(Level.FINEST,_logger.getName(),"negotiateValidateandEstablishTrust userID:",userID); //$NON-NLS-1$ 

							// An empty password is refused here without calling the login module,
							// so it is never passed on.
							if (userID != null && (password == null || password.length() == 0)) {
								logMessage(Level.WARNING,"negotiateValidateandEstablishTrust","LOGIN_FAILED_1",new Object[] {userID},null); //$NON-NLS-1$ //$NON-NLS-2$
								_logger.logp(Level.FINEST,_logger.getName(),"negotiateValidateandEstablishTrust passwordLength:","0"); //$NON-NLS-1$ //$NON-NLS-2$ 
								taiResult = challengeClient(req, res);
							}
							else {
								Subject subject=doBasicWASLogin(userID,password);
								taiResult = TAIResult.create(HttpServletResponse.SC_OK,userID,subject);
								}
					} catch (LoginException e) {
						logMessage(Level.WARNING,"negotiateValidateandEstablishTrust","LOGIN_FAILED_1",new Object[] {userID},e); //$NON-NLS-1$ //$NON-NLS-2$
						_logger.logp(Level.FINEST,_logger.getName(),"negotiateValidateandEstablishTrust passwordLength:",String.valueOf(password.length())); //$NON-NLS-1$ //$NON-NLS-2$ 
						taiResult = challengeClient(req, res);
					} catch (UnsupportedEncodingException e) {
						// A null result is dereferenced in the exit trace below, so this path
						// throws a NullPointerException.
						taiResult=null;
						}

		}
		_logger.exiting(_logger.getName(),"negotiateValidateandEstablishTrust",new Object[] { String.valueOf(taiResult.getStatus()) }); //$NON-NLS-1$
		return taiResult;
		
	}

	public String getVersion() {
		return VERSION;
	}

	public String getType() {
		return "com.ibm.portal.auth.tai.HTTPBasicAuthTAI"; //$NON-NLS-1$
	}

	public void cleanup() {
		_logger.entering(_logger.getName(),"cleanup"); //$NON-NLS-1$
		_logger.exiting(_logger.getName(),"cleanup"); //$NON-NLS-1$

	}
	/**
	 * Send the client a challenge, i.e. send a 401 back.
	 * If the header X-IBM-XHR is set, it sets a the WWW-Authenticate header to contain
	 * the special challenge scheme IBMXHR. According to the rules of RFC2617 
	 * this is a custom scheme.
	 * @param req
	 * @param res
	 */
	private TAIResult challengeClient(HttpServletRequest req, HttpServletResponse res)
	throws WebTrustAssociationFailedException
	{

			// Only "true", in any case, selects the IBMXHR scheme; for it the browser shows no
			// Basic login dialog.
			String hasXIBMXHR = req.getHeader(X_IBM_XHR);
			if (hasXIBMXHR != null && !"".equals(hasXIBMXHR) && Boolean.valueOf(hasXIBMXHR).booleanValue()) { //$NON-NLS-1$
				res.setHeader("WWW-Authenticate", X_IBM_XHR_Header); //$NON-NLS-1$
			} else {
				res.setHeader("WWW-Authenticate",wwwAuthenticateHeader); //$NON-NLS-1$
			}
			// The status is set on the response directly as well as in the returned result.
			res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return TAIResult.create(HttpServletResponse.SC_UNAUTHORIZED);

	}

	/**
			 * Performs the basic WAS login.
		 * The user name and the password taken from the Authorization header are
		 * turned into a callback handler.
		 * A login context is then created using the configured login target.
		 * 
		 * @param uid
		 * @param pwd
		 * @throws LoginException
		 */
		private Subject doBasicWASLogin(String uid, String pwd) throws LoginException {
			_logger.entering(_logger.getName(),"doBasicWASLogin",uid); //$NON-NLS-1$
			// The callback handler hands these credentials to the login modules of the configured
			// login target.
			CallbackHandler handler=WSCallbackHandlerFactory.getInstance().getCallbackHandler(uid,pwd);
					
			LoginContext ct = new LoginContext(basicLoginTarget, handler);
			_logger.logp(Level.FINEST,_logger.getName(),"doBasicWASLogin","built LoginContext"); //$NON-NLS-1$ //$NON-NLS-2$

			// Throws LoginException on failure; the caller turns that into a new 401 challenge.
			ct.login();
			_logger.logp(Level.FINEST,_logger.getName(),"doBasicWASLogin","login done"); //$NON-NLS-1$ //$NON-NLS-2$

			Subject subject = ct.getSubject();
			
			_logger.exiting(_logger.getName(),"doBasicWASLogin",new Object[] { subject }); //$NON-NLS-1$

			return subject;
		}
		
	/**
	 * Create blacklist/whitelist entries from the strings.
	 * The strings are space separated.
	 * @param entries the space separated list entries
	 * @param isUrl whether the entries are URLs
	 * @return the pattern matchers for the entries
	 */
	private PatternMatcher[] initList(String entries, boolean isUrl)
		throws URISyntaxException, IllegalEscapingException {
		_logger.entering(_logger.getName(),"initList",new Object[] { entries, Boolean.valueOf(isUrl)}); //$NON-NLS-1$
		if (entries==null || entries.equals(""))  //$NON-NLS-1$
			{
			_logger.exiting(_logger.getName(),"initList",emptyList);  //$NON-NLS-1$
			return emptyList;
			}

		String[] tempArr;
		// Splits on runs of whitespace; a leading blank gives one empty token, skipped below.
		tempArr = entries.split("\\s+"); //$NON-NLS-1$

		ArrayList tempList = new ArrayList(tempArr.length);

		for (int i = 0; i < tempArr.length; i++) {
			if (!tempArr[i].equals("")) { //$NON-NLS-1$
				try {
					String target=tempArr[i];
					//if we have a url extract the scheme specific part
					if (isUrl)
						{
						URI tempURI = new URI(target);
						target=tempURI.getSchemeSpecificPart();
						}
					//if we should intepret the entries as regexp we do just that
					if (interpretAsRegexp)
						{
						tempList.add(new PatternMatcher(target,PatternMatcher.REGEXP));
						}
					else //else we check as usual
						{
						// Example: "Test*" is STARTS_WITH, "*Test" is ENDS_WITH, "*" is MATCH_ALL,
						// and "*a*" falls through to REGEXP.
						int matcherMode=PatternMatcher.determineMatcherMode(target);
						if (matcherMode==PatternMatcher.MATCH_ALL)
							{
							tempList.add(new PatternMatcher(null,PatternMatcher.MATCH_ALL)); 
							}
						else if (matcherMode==PatternMatcher.REGEXP)
							{
							String regexpString=buildRegexp(target);
							tempList.add(new PatternMatcher(regexpString,PatternMatcher.REGEXP)); 
							}
						else 
							{
							if (matcherMode==PatternMatcher.STARTS_WITH)
								{
								//Strip off the '*'
								target=target.substring(0,target.length()-1); 
								}
							else if (matcherMode==PatternMatcher.ENDS_WITH)
								{
								//Strip off  the '*'
								target=target.substring(1); 
								}
							//Note that we have to deescape the non wildcards, i.e. '*'
							tempList.add(new PatternMatcher(customDeescape(target),matcherMode)); 
							}
						}
				} catch (URISyntaxException e) {
					logMessage(Level.SEVERE, "initList", "INIT_FAILED_INVALID_URI_1",new Object[] { tempArr[i]}, e);  //$NON-NLS-1$ //$NON-NLS-2$

					//rethrow to be handled by the caller
					throw e;
				} catch (IllegalEscapingException e) {
					logMessage(Level.SEVERE, "initList", "INIT_FAILED_INVALID_ESCAPE_1",new Object[] { tempArr[i]}, e);  //$NON-NLS-1$ //$NON-NLS-2$
					//rethrow to be handled by the caller
					throw e;
				}
			}
		}

		PatternMatcher[] retval = (PatternMatcher[]) tempList.toArray(new PatternMatcher[tempList.size()]);
		_logger.exiting(_logger.getName(),"initList",patternArrayToString(retval)); //$NON-NLS-1$
		
		return retval;
	}

	
	/**
	 * Removes one level of escaping: "\\\\" becomes "\\" and "\\*" becomes "*"; any other
	 * backslash, or a backslash at the end, is rejected.
	 */
	private String customDeescape(String target) throws IllegalEscapingException
		{
			// build a new de escaped string 
			StringBuffer verified = new StringBuffer(target.length());
			for (int j = 0; j < target.length(); j++) {
				char c = target.charAt(j);
				if (c == '\\') {
					if (target.length() == j + 1
						|| !(target.charAt(j + 1) == '\\'
						|| target.charAt(j + 1) == JOKER)) {
						IllegalEscapingException e =  
							new IllegalEscapingException("wrong custom deescape");  //$NON-NLS-1$
						logMessage(Level.SEVERE,"customDeescape","INIT_FAILED_INVALID_ESCAPE_1",new Object[] {target},e);    //$NON-NLS-1$ //$NON-NLS-2$
							
						throw e;
					}
					// Pre-increment skips the escaped character so it is copied literally and not
					// read again as an escape.
					verified.append(target.charAt(++j));
				} else {
					verified.append(c);
				}
			}
			return verified.toString();

		}
		
	/**
	 * Constructs a pattern string from the input string.
	 * The syntax is simple wildcard syntax.
	 * '*' is used a a wildcard for any char.
	 * If the wildcard itself is to be used as normal character it has to
	 * be escaped. '\*' denotes a normal '*' character.
	 * Any other char occurrence of '\' results in an error.
	 */
	private String buildRegexp(String target) throws IllegalEscapingException {
		_logger.entering(_logger.getName(),"buildRegexp",target); //$NON-NLS-1$
		
		StringBuffer pattern=new StringBuffer(target.length()+20);
		// Literal text is kept inside \\Q...\\E quoting so regex characters in entries have no
		// special meaning. Example: "a*b" becomes "\\Qa\\E.*\\Qb\\E".
		pattern.append("\\Q"); //$NON-NLS-1$
		for (int i=0;i<target.length();i++)
			{
			char c=target.charAt(i);
			if (c=='\\')
				{
				//check wehter it's save to look ahead
				if (target.length()==i+1  || !(target.charAt(i+1)=='\\' || target.charAt(i+1)==JOKER))
					throw new IllegalEscapingException("wrong custom deescape after char #" + i);   //$NON-NLS-1$
				pattern.append(target.charAt(++i));
				}
			else if (c==JOKER)
				{
				// Closes the quoted block, inserts any-character matching and reopens quoting.
				pattern.append("\\E.*\\Q"); //$NON-NLS-1$
				}
			else 
				{
				pattern.append(c);
				}
			}
			
		pattern.append("\\E"); //$NON-NLS-1$
		String retval = pattern.toString();
		_logger.exiting(_logger.getName(),"buildRegexp",retval); //$NON-NLS-1$
		
		return retval;
	}



	/**
	 * Parse the value of the User-Agent-Header.
	 * The RFC2616-14.43 suggests that the value of this header is composed
	 * of either tokens or comments enclosed in parenthesis.
	 * This returns a list of strings. 
	 * 
	 * @param userAgentHeader
	 * @return the tokens outside of parenthesis
	 */
	private List parseUserAgentHeader(String userAgentHeader) {
		_logger.entering(_logger.getName(),"parseUserAgentHeader",userAgentHeader); //$NON-NLS-1$

		if (userAgentHeader==null)
			{
			_logger.exiting(_logger.getName(),"parseUserAgentHeader",Collections.EMPTY_LIST); //$NON-NLS-1$
			return Collections.EMPTY_LIST; 
			}
		ArrayList tokens = new ArrayList(5);

		StringBuffer sb=new StringBuffer(60);
		char[] carray = userAgentHeader.toCharArray();

		// Counts parenthesis depth so nested comments are skipped as a whole; characters are
		// collected only at depth zero.
		int level=0;
		for (int i=0;i<carray.length;i++)
			{
			if (level==0 && carray[i]==' ')
				{
				if (sb.length()>0)
					{
					tokens.add(sb.toString());
					sb.setLength(0);
					sb.ensureCapacity(60); 
					}

				}
				else if (level==0 && carray[i]=='(')
				{
				if (sb.length()>0)
					{
					tokens.add(sb.toString());
					sb.setLength(0);
					sb.ensureCapacity(60); 
					}
				level++;
				}
				else if (level==0)
				{
				sb.append(carray[i]);
				}
				else if (carray[i]=='(')
				{
				level++;
				}
			else if (carray[i]==')')
				{
				// An unmatched ')' at depth zero is simply dropped, since depth-zero characters
				// take the earlier branch.
				level--;
				}
			}
			// Adds the last token when the header does not end with a space or comment.
			if (sb.length()>0)
				{
				tokens.add(sb.toString());
				}
			
		_logger.exiting(_logger.getName(),"parseUserAgentHeader",tokens); //$NON-NLS-1$
		return tokens;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(512);
		sb.append("enabled: "); //$NON-NLS-1$
		sb.append(isEnabled);
		sb.append(" regexp: "); //$NON-NLS-1$
		sb.append(interpretAsRegexp);
		sb.append(' ');
		sb.append("userAgentBlackList: "); //$NON-NLS-1$
		sb.append(patternArrayToString(userAgentBlackList));
		sb.append("userAgentWhiteList: "); //$NON-NLS-1$
		sb.append(patternArrayToString(userAgentWhiteList));
		sb.append("urlBlackList: "); //$NON-NLS-1$
		sb.append(patternArrayToString(urlBlackList));
		sb.append("urlWhiteList: "); //$NON-NLS-1$
		sb.append(patternArrayToString(urlWhiteList));
		return sb.toString();

	}

	private String patternArrayToString(PatternMatcher array[]) {
		StringBuffer sb = new StringBuffer(array.length * 16);
		for (int j = 0; j < array.length; j++) {
			sb.append(array[j].toString());
			sb.append("; "); //$NON-NLS-1$
		}
		return sb.toString();

	}
	/**
	 * Logs a message.
	 * The class name is set automatically. 
	 * @param threshold
	 * @param method
	 * @param msgKey
	 * @param parms
	 * @param e
	 */
	private void logMessage(Level threshold, String method, String msgKey, Object parms[], Throwable e) {
		LogRecord lr = new LogRecord(threshold, msgKey);
		lr.setResourceBundleName(MESSAGE_RESOURCE);
		lr.setResourceBundle(ResourceBundle.getBundle(MESSAGE_RESOURCE));
		lr.setLoggerName(_logger.getName());
		lr.setSourceClassName(_logger.getName());
		lr.setSourceMethodName(method);
		if (parms != null) {
			lr.setParameters(parms);
		}
		if (e != null) {
			lr.setThrown(e);
		}
		_logger.log(lr);
	}
	
	private static boolean isMiniRedir(String userAgent){
		return isStringNonEmpty(userAgent) && userAgent.contains(MS_MINI_REDIR);
	}
	
	private static boolean isStringNonEmpty(String inputString){
		return inputString != null && inputString.length() > 0;
	}
	
	private static boolean isMiniRedir(HttpServletRequest req){
		return isMiniRedir(req.getHeader(HEADER_USER_AGENT));
	}
	
	private static String getUserNameFromDomainAndUserName(String domainAndUserName){
		String returnVal = domainAndUserName;
		
		if(isStringNonEmpty(returnVal)){
			int slashLocation = returnVal.indexOf('\\');
			// Strips only when the backslash is past the first character; a leading backslash
			// leaves the name unchanged.
			if(slashLocation > 0){
				returnVal = returnVal.substring(slashLocation + 1);
			}
		}
		
		return returnVal;
	}
}
