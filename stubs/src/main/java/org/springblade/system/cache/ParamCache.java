/*
 * Stand-in for the SpringBlade parameter cache (blade-system-api is not served): a system parameter
 * by key, read through ISysClient like SysCache.getParamByKey.
 */
package org.springblade.system.cache;

public class ParamCache {

	public static String getValue(String paramKey) {
		return SysCache.getParamByKey(paramKey);
	}
}
