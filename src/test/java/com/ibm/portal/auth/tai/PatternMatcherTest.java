/*
 * Checks how the position of an entry's asterisks picks a match mode, and how a matcher built from
 * an already stripped pattern and a mode compares strings.
 */
package com.ibm.portal.auth.tai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PatternMatcherTest {

	@Test
	public void determinesTheModeOfEachWildcardForm() {
		assertEquals(PatternMatcher.MATCH_ALL, PatternMatcher.determineMatcherMode("*"));
		assertEquals(PatternMatcher.STARTS_WITH, PatternMatcher.determineMatcherMode("Test*"));
		assertEquals(PatternMatcher.ENDS_WITH, PatternMatcher.determineMatcherMode("*Test"));
		// The literal holds an escaped asterisk, which is no wildcard, so the entry is compared
		// whole like one without any asterisk.
		assertEquals(PatternMatcher.EQUALS, PatternMatcher.determineMatcherMode("Bond\\*James"));
		assertEquals(PatternMatcher.EQUALS, PatternMatcher.determineMatcherMode("/wps/portal.html"));
		// Asterisks at both ends need a regular expression.
		assertEquals(PatternMatcher.REGEXP, PatternMatcher.determineMatcherMode("*a*"));
	}

	@Test
	public void matchesInEachMode() {
		// MATCH_ALL reads no pattern, so null is accepted.
		assertTrue(new PatternMatcher(null, PatternMatcher.MATCH_ALL).matches("anything"));

		PatternMatcher startsWith = new PatternMatcher("Test", PatternMatcher.STARTS_WITH);
		assertTrue(startsWith.matches("Tester"));
		assertFalse(startsWith.matches("ATest"));

		PatternMatcher endsWith = new PatternMatcher("Test", PatternMatcher.ENDS_WITH);
		assertTrue(endsWith.matches("ATest"));
		assertFalse(endsWith.matches("Tester"));

		// The matcher takes the pattern with the escape already removed.
		PatternMatcher equals = new PatternMatcher("Bond*James", PatternMatcher.EQUALS);
		assertTrue(equals.matches("Bond*James"));
		assertFalse(equals.matches("Bond James"));

		PatternMatcher regexp = new PatternMatcher(".*a.*", PatternMatcher.REGEXP);
		assertTrue(regexp.matches("bar"));
		assertFalse(regexp.matches("foo"));
	}
}
