/*
 * Stand-in for the basedata service's school-calendar Feign client (that service's code is not
 * part of this repository). Served by stubs/PlatformServer.java or the real drarara-basedata.
 */
package com.drarara.basedata.feign;

import com.drarara.basedata.entity.SchoolCalendar;
import org.springblade.core.tool.api.R;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;

@FeignClient(value = "drarara-basedata", contextId = "iSchoolCalendarClient")
public interface ISchoolCalendarClient {

	/**
	 * the term set as current in the school calendar, or none
	 */
	@GetMapping("/client/school-calendar/now-term")
	R<SchoolCalendar> getNowSchoolTerm();
}
