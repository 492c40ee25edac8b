/*
 * Stand-in for the application server's API: the exception a trust association interceptor
 * throws when it cannot be initialized or cannot establish trust.
 */
package com.ibm.websphere.security;

public class WebTrustAssociationFailedException extends WebTrustAssociationException {

	public WebTrustAssociationFailedException(String message) {
		super(message);
	}
}
