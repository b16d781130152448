/*
 * Stand-in for the basedata service's data-set Feign client (that service's code is not part of
 * this repository): runs a data set defined in basedata by its code. Served by
 * stubs/PlatformServer.java or the real drarara-basedata.
 */
package com.drarara.basedata.feign;

import org.springblade.core.tool.api.R;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

import java.util.List;
import java.util.Map;

@FeignClient(value = "drarara-basedata", contextId = "iDataSetClient")
public interface IDataSetClient {

	/**
	 * rows of the data set, keyed by column name; the query values fill the data set's parameters
	 */
	@GetMapping("/client/data-set/data")
	R<List<Map<String, Object>>> getData(@RequestParam("dataSetCode") String code, @RequestParam Map<String, String> query);
}
