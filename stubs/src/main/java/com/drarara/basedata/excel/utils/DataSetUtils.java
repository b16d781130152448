/*
 * Stand-in for the basedata service's DataSetUtils (that service's code is not part of this
 * repository): runs a basedata data set through IDataSetClient.
 */
package com.drarara.basedata.excel.utils;

import com.drarara.basedata.feign.IDataSetClient;
import org.springblade.core.tool.utils.SpringUtil;

import java.util.List;
import java.util.Map;

public class DataSetUtils {

	public static List<Map<String, Object>> getData(String code, Map<String, String> query) {
		return SpringUtil.getBean(IDataSetClient.class).getData(code, query).getData();
	}
}
