/*
 * Checked exception for a list entry whose backslash is not followed by a backslash or '*';
 * initList rethrows it, and initialize then disables the interceptor and wraps it as
 * initialization failure.
 */
package com.ibm.portal.auth.tai;

/***************************************************************
 * Thrown when a list entry contains an invalid escape sequence.
 */
public class IllegalEscapingException extends Exception {
	private static final String COPYRIGHT="Licensed Materials - Property of Examplesoft, 5724-E76, 5655-R17, and 5655-M44, (C) Copyright Examplesoft 2001, 2007 - All Rights reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Examplesoft."; //$NON-NLS-1$

	/**
	 * The message goes straight to Exception; it is descriptive only, since callers log through
	 * resource keys.
	 */
	public IllegalEscapingException(String s)
		{
		super(s);
		}

}
