/*
 * Stand-in for the new-student service's procedures Feign client (that service's code is not part of
 * this repository): a new student's registration progress. Served by stubs/PlatformServer.java or
 * the real drarara-newstudent.
 */
package com.drarara.newstudent.fegin;

import com.alibaba.fastjson.JSONObject;
import org.springblade.core.tool.api.R;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

@FeignClient(value = "drarara-newstudent", contextId = "iProceduresClient")
public interface IProceduresClient {

	String API_PREFIX = "/client/procedures";

	@GetMapping(API_PREFIX + "/registration-progress")
	R<JSONObject> getRegistrationProgress(@RequestParam("userId") Long userId);
}
