package com.drarara.wechat.mp.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarara.wechat.mp.entity.WxFansMsg;

/**
 * 微信公众号消息记录收件箱 Mapper
 */
public interface WxFansMsgMapper extends BaseMapper<WxFansMsg> {
}
