/*
 * Stand-in for the application server's API: what a trust association interceptor answers,
 * an HTTP status and, once trust is established, the principal and its subject.
 */
package com.ibm.wsspi.security.tai;

import javax.security.auth.Subject;

public class TAIResult {

	private final int status;
	private final String principal;
	private final Subject subject;

	private TAIResult(int status, String principal, Subject subject) {
		this.status = status;
		this.principal = principal;
		this.subject = subject;
	}

	public static TAIResult create(int status) {
		return new TAIResult(status, null, null);
	}

	public static TAIResult create(int status, String principal) {
		return new TAIResult(status, principal, null);
	}

	public static TAIResult create(int status, String principal, Subject subject) {
		return new TAIResult(status, principal, subject);
	}

	public int getStatus() {
		return status;
	}

	public String getAuthenticatedPrincipal() {
		return principal;
	}

	public Subject getSubject() {
		return subject;
	}
}
