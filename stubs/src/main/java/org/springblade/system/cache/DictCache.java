/*
 * Stand-in for the SpringBlade system dictionary cache (blade-system-api is not served): reads the
 * dictionary through IDictClient and keeps each answer in the Redis-backed cache manager.
 */
package org.springblade.system.cache;

import org.springblade.core.tool.api.R;
import org.springblade.core.tool.utils.CacheUtil;
import org.springblade.core.tool.utils.SpringUtil;
import org.springblade.system.entity.Dict;
import org.springblade.system.feign.IDictClient;

import java.util.List;
import java.util.Objects;

public class DictCache {

	private static final String DICT_CACHE = "blade:dict";

	private static IDictClient client() {
		return SpringUtil.getBean(IDictClient.class);
	}

	public static String getValue(String code, String dictKey) {
		return CacheUtil.get(DICT_CACHE, "value:", code + ":" + dictKey, () -> client().getValue(code, dictKey).getData());
	}

	public static List<Dict> getList(String code) {
		return CacheUtil.get(DICT_CACHE, "list:", code, () -> client().getList(code).getData());
	}

	public static String getKey(String code, String dictValue) {
		List<Dict> list = getList(code);
		if (list != null) {
			for (Dict dict : list) {
				if (Objects.equals(dict.getDictValue(), dictValue)) {
					return dict.getDictKey();
				}
			}
		}
		return null;
	}
}
