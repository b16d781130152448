/*
 * Stand-in for the new-student service's information Feign client (that service's code is not part
 * of this repository): a new student's enrolment details. Served by stubs/PlatformServer.java or
 * the real drarara-newstudent.
 */
package com.drarara.newstudent.fegin;

import com.alibaba.fastjson.JSONObject;
import org.springblade.core.tool.api.R;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

@FeignClient(value = "drarara-newstudent", contextId = "iInfoClient")
public interface IInfoClient {

	String API_PREFIX = "/client/info";

	@GetMapping(API_PREFIX + "/sias-detail-by-id")
	R<JSONObject> getSiasDetailById(@RequestParam("id") String id);
}
