package com.drarara.wechat.mp.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.drarara.wechat.mp.entity.WxFansMsg;
import com.drarara.wechat.mp.mapper.WxFansMsgMapper;
import com.drarara.wechat.mp.service.WxFansMsgService;

import org.springframework.stereotype.Service;

/**
 * 微信公众号 - 消息记录收件箱 服务实现类
 */
@Service
public class WxFansMsgServiceImpl extends ServiceImpl<WxFansMsgMapper, WxFansMsg> implements WxFansMsgService {
}
