/*
 * Stand-in for the SpringBlade business dictionary cache (blade-system-api is not served): reads
 * through IDictBizClient and keeps each answer in the Redis-backed cache manager.
 */
package org.springblade.system.cache;

import org.springblade.core.tool.utils.CacheUtil;
import org.springblade.core.tool.utils.SpringUtil;
import org.springblade.system.entity.DictBiz;
import org.springblade.system.feign.IDictBizClient;

import java.util.List;

public class DictBizCache {

	private static final String DICT_BIZ_CACHE = "blade:dictBiz";

	private static IDictBizClient client() {
		return SpringUtil.getBean(IDictBizClient.class);
	}

	public static String getValue(String code, String dictKey) {
		return CacheUtil.get(DICT_BIZ_CACHE, "value:", code + ":" + dictKey, () -> client().getValue(code, dictKey).getData());
	}

	public static List<DictBiz> getList(String code) {
		return CacheUtil.get(DICT_BIZ_CACHE, "list:", code, () -> client().getList(code).getData());
	}
}
