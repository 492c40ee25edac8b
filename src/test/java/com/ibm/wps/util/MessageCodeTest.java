/*
 * Checks that a message code formats its bundle text prefixed by the code, and that a key missing
 * from the same bundle gives a fallback line naming the code, key and parameters.
 */
package com.ibm.wps.util;

import static org.junit.Assert.assertEquals;

import com.ibm.portal.auth.tai.BasicAuthTAIMessages;

import java.util.Locale;

import org.junit.Test;

public class MessageCodeTest {

	@Test
	public void formatsTheBundleTextOrSaysItIsUnspecified() {
		assertEquals("EJPSO0003W: The login of user alice failed.",
			BasicAuthTAIMessages.LOGIN_FAILED_1.formatMessage(Locale.ENGLISH, new Object[] { "alice" }));

		MessageCode missing = new MessageCode("EJPSO9999E", BasicAuthTAIMessages.LOGIN_FAILED_1.getResourceName(), "NO_SUCH_KEY", getClass().getClassLoader());
		assertEquals("Unspecified message EJPSO9999E (NO_SUCH_KEY) with parameters alice",
			missing.formatMessage(Locale.ENGLISH, new Object[] { "alice" }));
	}
}
