package com.drarara.thirdpart.dormitory.feign;

import com.drarara.basedata.dto.StudentDTO;

import java.util.List;

import org.springblade.core.tool.api.R;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 住宿数据调用FeignClient接口
 *
 */
@FeignClient(contextId = "dormStayFeign", value = "drarara-dorm-stay")
public interface DormStayFeign {


    /**
     * 查询寝室床位数据，按楼栋级别
     * @param buildingId 楼栋ID
     */
    @GetMapping(value = "/studentbed/queryStudentBedByBuilding")
    R queryStudentBedByBuilding(@RequestParam("buildingId") Long buildingId);

    /**
     * 查询寝室床位数据，按楼栋级别
     * @param buildingId 楼栋ID
     */
    @GetMapping(value = "/studentbed/queryStudentBedByBuildingAndTime")
    R queryStudentBedByBuildingAndTime(@RequestParam("buildingId") Long buildingId, @RequestParam("updateTime") String updateTime);

    /**
     * 根据学号获取学生信息
     */
    @GetMapping(value = "/studentbed/getStudentByNo")
    R<StudentDTO> getStudentByNo(@RequestParam("outid") String outId);

    /**
     * 根据学号获取学生姓名
     */
    @GetMapping(value = "/studentbed/getStrStudentByNo")
    R<String> getStrStudentByNo(@RequestParam("outid") String outId);

    /**
     * 根据寝室编号查询当前在住人员学号列表
     */
    @GetMapping(value = "/studentbed/queryStuNoList")
    R<List<String>> queryStuNoList(@RequestParam(value = "outid") String outId);

    /**
     * 根据学号或姓名（模糊）查询学号列表
     */
    @GetMapping(value = "/studentbed/queryStuNoListForName")
    R<List<String>> queryStuNoListForName(@RequestParam(value = "name") String name);

    /**
     * 做数据基础信息同步时间的锁
     */
    @GetMapping(value = "/dormDealdateFlag/doDealdateflagByName")
    R<Long> doDealdateflagByName(@RequestParam("name") String name);

    /**
     * 更新数据基础信息同步时间的版本
     */
    @GetMapping(value = "/dormDealdateFlag/updateVerByName")
    R<Long> updateVerByName(@RequestParam("name") String name, @RequestParam("ver") Long ver);



}
