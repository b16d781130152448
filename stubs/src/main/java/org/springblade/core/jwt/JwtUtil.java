/*
 * Stand-in for the JwtUtil of SpringBlade's JWT starter (not served for this stack): getToken takes
 * the token out of a header value, with or without its "bearer " scheme.
 */
package org.springblade.core.jwt;

public class JwtUtil {

	private static final String BEARER = "bearer ";

	public static String getToken(String auth) {
		if (auth == null) {
			return null;
		}
		String token = auth.trim();
		if (token.regionMatches(true, 0, BEARER, 0, BEARER.length())) {
			token = token.substring(BEARER.length()).trim();
		}
		return token.isEmpty() ? null : token;
	}
}
