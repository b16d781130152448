/*
 * MyBatis-Plus mapper for DormItoryAndOutId rows, with two extra single-id updates used by the
 * service's cust methods.
 */
package com.drarara.thirdpart.dormitory.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarara.thirdpart.dormitory.entity.DormItoryAndOutId;

public interface DormItoryAndOutIdMapper extends BaseMapper<DormItoryAndOutId> {

    void updateCustDept(String id);

    void updateCustUser(String id);

}
