package com.drarara.thirdpart.wrapper;

import com.drarara.thirdpart.entity.MessageShort;
import com.drarara.thirdpart.vo.MessageShortVO;

import org.springblade.core.mp.support.BaseEntityWrapper;
import org.springblade.core.tool.utils.BeanUtil;

/**
 * 短信消息记录表 包装类
 */
public class MessageShortWrapper extends BaseEntityWrapper<MessageShort, MessageShortVO> {

	public static MessageShortWrapper build() {
		return new MessageShortWrapper();
	}

	/**
	 * A missing row (detail of an unknown id) gives null rather than an exception.
	 */
	@Override
	public MessageShortVO entityVO(MessageShort messageShort) {
		return messageShort == null ? null : BeanUtil.copy(messageShort, MessageShortVO.class);
	}
}
