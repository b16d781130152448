package com.drarara.wechat.mp.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.drarara.wechat.mp.entity.WxFansMsg;

/**
 * 微信公众号 - 消息记录收件箱 服务类
 */
public interface WxFansMsgService extends IService<WxFansMsg> {
}
