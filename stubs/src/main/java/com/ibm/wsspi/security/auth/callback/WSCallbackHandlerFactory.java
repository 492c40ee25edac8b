/*
 * Stand-in for the application server's API: makes the callback handler that hands a user name
 * and a password to the login modules of a JAAS login.
 */
package com.ibm.wsspi.security.auth.callback;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

public class WSCallbackHandlerFactory {

	private static final WSCallbackHandlerFactory INSTANCE = new WSCallbackHandlerFactory();

	public static WSCallbackHandlerFactory getInstance() {
		return INSTANCE;
	}

	public CallbackHandler getCallbackHandler(final String user, final String password) {
		return new CallbackHandler() {
			public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
				for (Callback callback : callbacks) {
					if (callback instanceof NameCallback) {
						((NameCallback) callback).setName(user);
					} else if (callback instanceof PasswordCallback) {
						((PasswordCallback) callback).setPassword(password.toCharArray());
					} else {
						throw new UnsupportedCallbackException(callback);
					}
				}
			}
		};
	}
}
