/*
 * Read-only REST endpoint for room water and electricity alarms. Request parameters are bound into
 * a Modulealarms filter and a paging Query, the Query is turned into a MyBatis-Plus page, and the
 * service returns the matching page of alarms.
 */
package com.drarara.integrating.hhxy;

import com.drarara.basedata.vo.Modulealarms;
import com.drarara.integrating.hhxy.service.IRoomModuLeAlarmInfo;

import io.swagger.annotations.Api;

import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.mp.support.Condition;
import org.springblade.core.mp.support.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/v1/api/roomModuLeAlarmInfo")
@Api(value = "房间水电告警", tags = "房间水电告警")
public class RoomModuLeAlarmInfoController {
    @Autowired
    private IRoomModuLeAlarmInfo roomModuLeAlarmInfoService;

    @ApiLog("房间水电告警页面")
    @GetMapping("/getRoomModuLeAlarmInfo")
    public Object getRoomModuLeAlarmInfo(Modulealarms modulealarms, Query query) {
        // The IPage is returned directly as Object, not wrapped in R, so the response body is the
        // page structure itself.
        return roomModuLeAlarmInfoService.roomModuleAlarmInfoList(Condition.getPage(query), modulealarms);
    }
}
