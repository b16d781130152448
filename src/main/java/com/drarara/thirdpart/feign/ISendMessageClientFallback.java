/*
 * Implements ISendMessageClient locally with no remote call. Each method ignores its arguments and
 * returns R.fail with a fixed message, so a caller holding this bean always gets a failed R back.
 */
package com.drarara.thirdpart.feign;

import com.drarara.thirdpart.vo.MessageReceptionVO;

import java.util.List;

import org.springblade.core.tool.api.R;
import org.springframework.stereotype.Component;

@Component
public class ISendMessageClientFallback implements ISendMessageClient {
	@Override
	public R sendMessage() {
		return R.fail("消息调用失败");
	}

	@Override
	public R getSendTypeList() {
		return R.fail("获取消息发送方式失败");
	}

	@Override
	public R sendMessageOne(MessageReceptionVO messageReception) {
		return R.fail("消息发送失败");
	}

	@Override
	public R sendMessageList(List<MessageReceptionVO> messageReceptionList) {
		return R.fail("消息发送失败");
	}
}
