package com.drarara.integrating.aiface.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarara.integrating.aiface.entity.AiFaceRecord;

/**
 * 人脸识别记录 Mapper 接口
 *
 */
public interface AiFaceRecordMapper extends BaseMapper<AiFaceRecord> {

}
