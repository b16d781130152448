/*
 * Converts this channel's message records into their view objects by copying properties; build()
 * gives a new wrapper on each call.
 */
package com.drarara.thirdpart.wrapper;

import com.drarara.thirdpart.entity.MessageJinzhimsg;
import com.drarara.thirdpart.vo.MessageJinzhimsgVO;

import java.util.Objects;

import org.springblade.core.mp.support.BaseEntityWrapper;
import org.springblade.core.tool.utils.BeanUtil;

/**
 * 金智消息记录表 包装类
 */
public class MessageJinzhimsgWrapper extends BaseEntityWrapper<MessageJinzhimsg, MessageJinzhimsgVO> {

	public static MessageJinzhimsgWrapper build() {
		return new MessageJinzhimsgWrapper();
	}

	@Override
	public MessageJinzhimsgVO entityVO(MessageJinzhimsg messageJinzhimsg) {
		// A null from the copy raises a NullPointerException here, so callers never receive a null
		// view.
		return Objects.requireNonNull(BeanUtil.copy(messageJinzhimsg, MessageJinzhimsgVO.class));
	}
}
