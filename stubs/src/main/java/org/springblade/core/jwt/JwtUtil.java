/*
 * Stand-in for the JwtUtil of SpringBlade's JWT starter (not served for this stack): getToken takes
 * the token out of an Authorization header value, handing on to blade-core-secure.
 */
package org.springblade.core.jwt;

import org.springblade.core.secure.utils.SecureUtil;

public class JwtUtil {

	public static String getToken(String auth) {
		return SecureUtil.getToken(auth);
	}
}
