/*
 * Maps this carrier's message records to view objects by copying properties with matching names.
 */
package com.drarara.thirdpart.wrapper;

import com.drarara.thirdpart.entity.MessageZgdx;
import com.drarara.thirdpart.vo.MessageZgdxVO;

import java.util.Objects;

import org.springblade.core.mp.support.BaseEntityWrapper;
import org.springblade.core.tool.utils.BeanUtil;

/**
 * 中国电信消息记录表 包装类
 */
public class MessageZgdxWrapper extends BaseEntityWrapper<MessageZgdx, MessageZgdxVO> {

	/**
	 * Returns a new wrapper on each call.
	 */
	public static MessageZgdxWrapper build() {
		return new MessageZgdxWrapper();
	}

	@Override
	public MessageZgdxVO entityVO(MessageZgdx messageZgdx) {
		// requireNonNull makes a null copy fail with an exception instead of returning null.
		return Objects.requireNonNull(BeanUtil.copy(messageZgdx, MessageZgdxVO.class));
	}
}
