/*
 * MyBatis mapper for paged alarm queries; the filter is bound as params, so the SQL reads its
 * fields as params.field.
 */
package com.drarara.integrating.hhxy.mapper;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.basedata.vo.Modulealarms;

import org.apache.ibatis.annotations.Param;

public interface RoomModuLeAlarmInfoMapper {
    IPage<Modulealarms> roomModuleAlarmInfoList(IPage<Modulealarms> page, @Param("params") Modulealarms modulealarms);
}
