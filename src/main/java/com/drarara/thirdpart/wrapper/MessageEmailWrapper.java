/*
 * Turns email message records into view objects by copying properties with matching names.
 */
package com.drarara.thirdpart.wrapper;

import com.drarara.thirdpart.entity.MessageEmail;
import com.drarara.thirdpart.vo.MessageEmailVO;

import java.util.Objects;

import org.springblade.core.mp.support.BaseEntityWrapper;
import org.springblade.core.tool.utils.BeanUtil;

/**
 * 邮箱消息记录表 包装类,返回视图层所需的字段
 */
public class MessageEmailWrapper extends BaseEntityWrapper<MessageEmail, MessageEmailVO> {

	/**
	 * Each call returns a new wrapper.
	 */
	public static MessageEmailWrapper build() {
		return new MessageEmailWrapper();
	}

	@Override
	public MessageEmailVO entityVO(MessageEmail messageEmail) {
		// requireNonNull turns a null copy result into a NullPointerException rather than passing
		// null on.
		return Objects.requireNonNull(BeanUtil.copy(messageEmail, MessageEmailVO.class));
	}
}
