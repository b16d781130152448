/*
 * MyBatis-Plus mapper giving DormItory rows only the inherited BaseMapper operations.
 */
package com.drarara.thirdpart.dormitory.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarara.thirdpart.dormitory.entity.DormItory;

public interface DormItoryMapper extends BaseMapper<DormItory> {

}
