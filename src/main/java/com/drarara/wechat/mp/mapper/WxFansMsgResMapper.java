package com.drarara.wechat.mp.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarara.wechat.mp.entity.WxFansMsgRes;

/**
 * 微信公众号消息记录发件箱 Mapper
 */
public interface WxFansMsgResMapper extends BaseMapper<WxFansMsgRes> {
}
