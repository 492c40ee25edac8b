/*
 * Stand-in for the application server's API: the plug-in interface that the server loads a
 * trust association interceptor (TAI) through.
 */
package com.ibm.wsspi.security.tai;

import com.ibm.websphere.security.WebTrustAssociationException;
import com.ibm.websphere.security.WebTrustAssociationFailedException;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface TrustAssociationInterceptor {

	int initialize(Properties props) throws WebTrustAssociationFailedException;

	boolean isTargetInterceptor(HttpServletRequest req) throws WebTrustAssociationException;

	TAIResult negotiateValidateandEstablishTrust(HttpServletRequest req, HttpServletResponse res)
		throws WebTrustAssociationFailedException;

	String getVersion();

	String getType();

	void cleanup();
}
