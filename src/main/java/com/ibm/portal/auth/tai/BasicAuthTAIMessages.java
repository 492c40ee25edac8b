package com.ibm.portal.auth.tai;

import com.ibm.wps.util.MessageCode;

/***************************************************************
* Resource strings for the Basic Authentication Trust Association Interceptor.
*/
public final class BasicAuthTAIMessages {
	private static final String COPYRIGHT="Licensed Materials - Property of Examplesoft, 5724-E76, 5655-R17, and 5655-M44, (C) Copyright Examplesoft 2001, 2007 - All Rights reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Examplesoft."; //$NON-NLS-1$
	/**
	 * Base name of the resource bundle the message texts are looked up in; HTTPBasicAuthTAI reads
	 * the same bundle under its own constant, so both must change together.
	 */
	private static final String RESOURCE="com.ibm.portal.auth.tai.resources.BasicAuthTAIMessages" ;  //$NON-NLS-1$

	/**
	 * Initialization failed because of an invalid URI.
	 */
	public static final MessageCode INIT_FAILED_INVALID_URI_1 = new MessageCode("EJPSO0001E", RESOURCE, "INIT_FAILED_INVALID_URI_1", BasicAuthTAIMessages.class.getClassLoader());
	/**
	 * Initialization failed because of an invalid escape sequence.
	 */
	public static final MessageCode INIT_FAILED_INVALID_ESCAPE_1 = new MessageCode("EJPSO0002E", RESOURCE, "INIT_FAILED_INVALID_ESCAPE_1", BasicAuthTAIMessages.class.getClassLoader());
	/**
	 * Login of a user failed.
	 */
	public static final MessageCode LOGIN_FAILED_1 = new MessageCode("EJPSO0003W", RESOURCE, "LOGIN_FAILED_1", BasicAuthTAIMessages.class.getClassLoader());

	/**
	 * Hidden constructor for utility class
	 */
	private BasicAuthTAIMessages(){
	}

}
