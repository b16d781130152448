/*
 * Stand-in for the basedata service's bed Feign client (that service's code is not part of this
 * repository). Served by stubs/PlatformServer.java or the real drarara-basedata.
 */
package com.drarara.basedata.feign;

import org.springblade.core.tool.api.R;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

@FeignClient(value = "drarara-basedata", contextId = "iBedClient")
public interface IBedClient {

	/** the name of a dorm resource (area, floor or room) by its id and the door-access level (dormtype) */
	@GetMapping("/client/bed/resources-name")
	R getResourcesName(@RequestParam("id") Long id, @RequestParam("type") Integer type);
}
