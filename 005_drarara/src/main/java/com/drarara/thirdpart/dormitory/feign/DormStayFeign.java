package com.drarara.thirdpart.dormitory.feign;

import com.drarara.basedata.dto.StudentDTO;

import org.springblade.core.tool.api.R;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * @description 宿舍住宿系统调用远程接口
 */
@FeignClient(
	value = "drarara-dorm-stay",
	contextId = "dormStayFeign"
)
public interface DormStayFeign {

	/**
	 * @description 根据楼栋查询学生床位信息
	 * @param buildingId
	 * @return org.springblade.core.tool.api.R
	 */
	@GetMapping("/studentbed/queryStudentBedByBuilding")
	R queryStudentBedByBuilding(@RequestParam("buildingId") Long buildingId);

	/**
	 * @description 根据学/工号查询学生信息
	 * @param outId
	 * @return org.springblade.core.tool.api.R
	 */
	@GetMapping("/studentbed/getStudentByNo")
	R<StudentDTO> getStudentByNo(@RequestParam("outid") String outId);

}
