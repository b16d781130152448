package com.drarara.wechat.mp.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.drarara.wechat.mp.entity.WxFansMsgRes;

import org.springblade.core.tool.api.R;

/**
 * 微信公众号 - 消息记录发件箱 服务类
 */
public interface WxFansMsgResService extends IService<WxFansMsgRes> {

	/**
	 * 通过公众号客服消息把回复发给粉丝，发送成功后保存
	 *
	 * @param wxFansMsgRes 回复（fansMsgId 指向所回复的粉丝消息，或直接给 appId、openId）
	 * @return 结果
	 */
	R saveAndSend(WxFansMsgRes wxFansMsgRes);
}
