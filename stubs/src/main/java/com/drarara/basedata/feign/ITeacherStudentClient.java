/*
 * Stand-in for the basedata service's teacher/student Feign client (that service's code is not
 * part of this repository). Served by stubs/PlatformServer.java or the real drarara-basedata.
 */
package com.drarara.basedata.feign;

import org.springblade.core.tool.api.R;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

@FeignClient(value = "drarara-basedata", contextId = "iTeacherStudentClient")
public interface ITeacherStudentClient {

	@GetMapping("/client/teacher-student/type-by-account")
	R<String> getTeacherStudentTypeByAccount(@RequestParam("account") String account);
}
