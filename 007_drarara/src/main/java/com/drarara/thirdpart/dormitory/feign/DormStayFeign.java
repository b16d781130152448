/*
 * Declares a Feign client that queries the drarara-dorm-stay service over HTTP GET for a
 * building's student beds, returning an untyped R wrapper.
 */
package com.drarara.thirdpart.dormitory.feign;

import org.springblade.core.tool.api.R;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The contextId gives this client its own bean name, apart from other Feign clients aimed at the
 * same service.
 */
@FeignClient(
	contextId = "dormStayFeign",
	value = "drarara-dorm-stay"
)
public interface DormStayFeign {
    //根据楼栋Id查询床铺信息
    @GetMapping("/studentbed/queryStudentBedByBuilding")
	R queryStudentBedByBuilding(@RequestParam("buildingId") Long buildingId);
}
