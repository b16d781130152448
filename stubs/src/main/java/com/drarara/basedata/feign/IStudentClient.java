/*
 * Stand-in for the basedata service's student Feign client (that service's code is not part of
 * this repository). Served by stubs/PlatformServer.java or the real drarara-basedata.
 */
package com.drarara.basedata.feign;

import com.drarara.basedata.entity.Student;
import com.drarara.basedata.vo.StuNosVO;
import org.springblade.core.tool.api.R;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

import java.util.List;

@FeignClient(value = "drarara-basedata", contextId = "iStudentClient")
public interface IStudentClient {

	String API_PREFIX = "/client/student";

	@GetMapping(API_PREFIX + "/nos-by-user-id")
	R<StuNosVO> getStudentNosById(@RequestParam("userId") Long userId);

	/**
	 * students matching the fields set on the example (e.g. classId)
	 */
	@PostMapping(API_PREFIX + "/list")
	R<List<Student>> getList(@RequestBody Student student);
}
