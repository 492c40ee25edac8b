/*
 * Stand-in for the application server's API: the exception a trust association interceptor
 * may throw while the server asks it whether it handles a request.
 */
package com.ibm.websphere.security;

public class WebTrustAssociationException extends Exception {

	public WebTrustAssociationException(String message) {
		super(message);
	}
}
