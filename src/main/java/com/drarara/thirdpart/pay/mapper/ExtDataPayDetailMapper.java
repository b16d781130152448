package com.drarara.thirdpart.pay.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarara.thirdpart.entity.ExtDataPayDetail;

/**
 * 三方缴费数据表
 */
public interface ExtDataPayDetailMapper extends BaseMapper<ExtDataPayDetail> {

}
