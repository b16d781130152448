package com.drarara.wechat.mp.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarara.wechat.mp.entity.WxAccount;

/**
 * 微信公众号账户 Mapper
 */
public interface WxAccountMapper extends BaseMapper<WxAccount> {
}
