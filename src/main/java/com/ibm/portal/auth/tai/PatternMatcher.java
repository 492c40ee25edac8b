package com.ibm.portal.auth.tai;

import java.util.regex.Pattern;

/**
 * 
 * Trivial class to deal with pattern matching.
 * The patterns are *not* true regular expressions.
 * 
 * There are *no* sophisticated methods involved. 
 * The following cases can be handled:
 * <ol>
 * <li> String constants starting or ending with or without wildcards.
 * <li> Wildcards are denoted by an asterisk '*', similar to DOS syntax.
 * <li> A '*' that is to be interpreted literally has to be escaped using
 * the backslash '\'.
 * <li> It is sufficient to escape every '\' or '*' that is to be interpreted
 * literally.<br>Example: AB\\CD\*EF represents the search string <code>AB\CD*EF</code>
 * </ol>
 * A pattern without unescaped wildcards is interpreted as a matcher in <code>EQUALS</code> mode.
 * 
 *  @see PatternMatcher#PatternMatcher(String,int)
 *  @see java.lang.String#matches(String)
 */
public class PatternMatcher {
	private static final String COPYRIGHT="Licensed Materials - Property of Examplesoft, 5724-E76, 5655-R17, and 5655-M44, (C) Copyright Examplesoft 2001, 2007 - All Rights reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Examplesoft."; //$NON-NLS-1$

	/**
	* The pattern matcher mode equals. 
	* @see PatternMatcher#matches(String)
	*/
	public static final int EQUALS = 0;
	/**
	* The pattern matcher mode starts with. 
	* @see PatternMatcher#matches(String)
	*/
	public static final int STARTS_WITH = 1;
	/**
	* The pattern matcher mode ends with. 
	* @see PatternMatcher#matches(String)
	*/
	public static final int ENDS_WITH = 2;
	/**
	* The pattern matcher mode regexp 
	* @see PatternMatcher#matches(String)
	*/
	public static final int REGEXP = 3;
	/**
	* The pattern matcher mode match all, i.e. pattern only consists of wildcards. 
	* @see PatternMatcher#matches(String)
	*/
	public static final int MATCH_ALL = 4;
	
	/**
	 * One or more wildcards only, e.g. "*" or "***".
	 */
	private static Pattern matchesAllPattern=Pattern.compile("[*]+"); //$NON-NLS-1$
	
	/**
	 * A single leading wildcard followed by at least one non-wildcard, e.g. "*ab"; escapes inside
	 * are not considered here.
	 */
	private static Pattern endsWithPattern=Pattern.compile("[*][^*]+"); // *ab  //$NON-NLS-1$
	

	/**
	 * Text whose only unescaped wildcard is at the end and not preceded by a backslash, e.g. "a*"
	 * or "a\\\\**"; "a\\*" is not accepted here.
	 */
	private static Pattern startsWithPattern=Pattern.compile("(([^*]*([\\\\][*])[^*]*)*|[^*]*)[^\\\\][*]"); // a* a\\\**  //$NON-NLS-1$
	
	/**
	 * Text with no unescaped wildcard; every '*' must be preceded by a backslash.
	 */
	private static Pattern equalsPattern=Pattern.compile("([^*]*([\\\\][*])[^*]*)*|[^*]*"); // ab \\ \**  //$NON-NLS-1$
	

	
	private String patternString;
	private Pattern pattern;
	private int mode;
	/**
	 * Constructor for the PatternMatcher.
	 * The mode must be provided explicitely.
	 * @param s the pattern string
	 * @param mode  the mode, i.e. PatternMatcher.EQUALS.
	 * 
	 */
	public PatternMatcher(String s,int mode) {
		this.mode=mode;
		if (mode==REGEXP)
			{
			// Only REGEXP mode compiles the pattern; an invalid expression throws
			// PatternSyntaxException here, at initialization.
			pattern=Pattern.compile(s);
			}
		this.patternString=s;
		}

	/**
	 * Whether this PatternMatcher matches the String.
	 * @param s
	 * @return whether the mode based matching succeeds
	 * @see String#matches(String)
	 * @see PatternMatcher#EQUALS
	 * @see PatternMatcher#STARTS_WITH
	 * @see PatternMatcher#ENDS_WITH
	 * @see PatternMatcher#REGEXP
	 */
	public boolean matches(String s)
		{
		switch (mode) {
		case EQUALS :
			return s.equals(patternString);

		case STARTS_WITH :
			return s.startsWith(patternString);

		case ENDS_WITH :
			return s.endsWith(patternString);
			
		case REGEXP :
			return pattern.matcher(s).matches();
			
		case MATCH_ALL:
			return true;

		default :
			// Reached only when a constructor was given a mode outside the five constants.
			throw new IllegalStateException("invalid mode: " + mode); //$NON-NLS-1$
		}	
		}
			
	/**
	 *  String version of the PatternMatcher for debugging purposes.
	 */
	public String toString()
		{
		if (mode==MATCH_ALL)
			return "MATCHES_ALL"; //$NON-NLS-1$
		else
			return patternString + " mode=" + mode; //$NON-NLS-1$
		}
		
	/**
	 * Checks which pattern matching mode is suitable for the given pattern.
	 * We rely on every wildcard char being escaped appropriately. 
	 * We do *not* check for escaping correctness here. 
	 * If not escaped right, the protected stars do not give the desired results.
	 * @param pattern the pattern to check
	 * @return mode as a matching constant, e.g. <code>PatternMatcher.STARTS_WITH</code>
	 * @see #EQUALS
	 * @see #STARTS_WITH
	 * @see #ENDS_WITH
	 * @see #REGEXP
	 * @see #MATCH_ALL
	 */
	public static int determineMatcherMode(String pattern)
		{
		//wildcards only
		if (matchesAllPattern.matcher(pattern).matches())
			return MATCH_ALL;
		//starts with
		if (startsWithPattern.matcher(pattern).matches())
			return STARTS_WITH;
		//ends with
		if (endsWithPattern.matcher(pattern).matches())
			return ENDS_WITH;
		//equals
		if (equalsPattern.matcher(pattern).matches())
			return EQUALS;
		
		//should never result in invalid regexp
		return REGEXP;
		}

}
