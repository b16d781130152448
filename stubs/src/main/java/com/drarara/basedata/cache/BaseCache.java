/*
 * Stand-in for the basedata service's BaseCache (that service's code is not part of this
 * repository): getDictSysAndBiz reads a system dictionary value, else the business dictionary value;
 * getNowSchoolTerm reads the current term through ISchoolCalendarClient.
 */
package com.drarara.basedata.cache;

import com.drarara.basedata.entity.SchoolCalendar;
import com.drarara.basedata.feign.ISchoolCalendarClient;
import org.springblade.core.tool.utils.SpringUtil;
import org.springblade.system.cache.DictBizCache;
import org.springblade.system.cache.DictCache;

public class BaseCache {

	public static String getDictSysAndBiz(String code, String dictKey) {
		String value = DictCache.getValue(code, dictKey);
		return value != null ? value : DictBizCache.getValue(code, dictKey);
	}

	public static SchoolCalendar getNowSchoolTerm() {
		return SpringUtil.getBean(ISchoolCalendarClient.class).getNowSchoolTerm().getData();
	}
}
