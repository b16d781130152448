/*
 * Stand-in for the SpringBlade system cache (blade-system-api is not served): system parameters and
 * roles read through ISysClient. Parameters are read fresh on every call, since this service also
 * writes them (ISysClient.saveOrUpdateParam); role answers are kept in the Redis-backed cache.
 */
package org.springblade.system.cache;

import org.springblade.core.tool.utils.CacheUtil;
import org.springblade.core.tool.utils.SpringUtil;
import org.springblade.system.feign.ISysClient;

import java.util.List;

public class SysCache {

	private static final String SYS_CACHE = "blade:sys";

	private static ISysClient client() {
		return SpringUtil.getBean(ISysClient.class);
	}

	public static String getParamByKey(String paramKey) {
		return client().getParamValue(paramKey).getData();
	}

	public static String getRoleIdByAlias(String roleAlias) {
		return CacheUtil.get(SYS_CACHE, "roleIdByAlias:", roleAlias, () -> client().getRoleIdByAlias(roleAlias).getData());
	}

	public static List<String> getRoleNames(String roleIds) {
		return CacheUtil.get(SYS_CACHE, "roleNames:", roleIds, () -> client().getRoleNames(roleIds).getData());
	}
}
