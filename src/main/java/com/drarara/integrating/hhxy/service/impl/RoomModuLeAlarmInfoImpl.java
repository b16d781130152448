/*
 * Spring service that passes a page request and a filter object straight to the mapper and returns
 * the page the mapper fills.
 */
package com.drarara.integrating.hhxy.service.impl;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.basedata.vo.Modulealarms;
import com.drarara.integrating.hhxy.mapper.RoomModuLeAlarmInfoMapper;
import com.drarara.integrating.hhxy.service.IRoomModuLeAlarmInfo;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * 房间水电告警：分页读取告警视图 V_ROOM_MODULE_ALARM_ALL
 */
@Service
@AllArgsConstructor
public class RoomModuLeAlarmInfoImpl implements IRoomModuLeAlarmInfo {

    /**
     * Lombok's all-args constructor lets Spring inject the mapper once, and all calls share it.
     */
    private RoomModuLeAlarmInfoMapper roomModuLeAlarmInfoMapper;

    @Override
    public IPage<Modulealarms> roomModuleAlarmInfoList(IPage<Modulealarms> page, Modulealarms modulealarms) {
        return roomModuLeAlarmInfoMapper.roomModuleAlarmInfoList(page, modulealarms);
    }
}
