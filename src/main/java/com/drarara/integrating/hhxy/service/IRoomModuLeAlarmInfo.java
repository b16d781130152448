/*
 * Service contract returning one page of Modulealarms rows that match the given filter.
 */
package com.drarara.integrating.hhxy.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.basedata.vo.Modulealarms;

public interface IRoomModuLeAlarmInfo {
    IPage<Modulealarms> roomModuleAlarmInfoList(IPage<Modulealarms> page, Modulealarms modulealarms);
}
