/*
 * Service for DormItoryAndOutId rows: a bulk sync from student beds, a single-row save from string
 * inputs, and single-id and list forms of two cust updates, all but the save returning R.
 */
package com.drarara.thirdpart.dormitory.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.drarara.thirdpart.dormitory.entity.DormItoryAndOutId;

import java.util.List;

import org.springblade.core.tool.api.R;

public interface IDormItoryAndOutIdService extends IService<DormItoryAndOutId> {

    R createItoryAndOutId();

    void saveItoryAndOutId(String outId ,String dormCode, String ioType);

    R updateCustDept(String id);

    R updateCustUser(String id);

    R updateCustDeptList(List<String> ids);

    R updateCustUserList(List<String> ids);


}
