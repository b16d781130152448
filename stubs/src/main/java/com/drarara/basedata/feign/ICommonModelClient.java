/*
 * Stand-in for the basedata service's common model Feign client (that service's code is not part
 * of this repository): rows of a named data model, filtered by the given fields. Served by
 * stubs/PlatformServer.java or the real drarara-basedata.
 */
package com.drarara.basedata.feign;

import org.springblade.core.tool.api.R;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

import java.util.Map;

@FeignClient(value = "drarara-basedata", contextId = "iCommonModelClient")
public interface ICommonModelClient {

	@PostMapping("/client/common-model/json")
	R getModelJson(@RequestParam("code") String code, @RequestBody Map<String, String> params);
}
