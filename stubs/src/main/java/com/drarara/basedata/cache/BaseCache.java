/*
 * Stand-in for the basedata service's BaseCache (that service's code is not part of this
 * repository): getDictSysAndBiz reads a system dictionary value, else the business dictionary value.
 */
package com.drarara.basedata.cache;

import org.springblade.system.cache.DictBizCache;
import org.springblade.system.cache.DictCache;

public class BaseCache {

	public static String getDictSysAndBiz(String code, String dictKey) {
		String value = DictCache.getValue(code, dictKey);
		return value != null ? value : DictBizCache.getValue(code, dictKey);
	}
}
