/*
 * Turns a MessageDdjd entity into a MessageDdjdVO by copying its properties with BeanUtil; build()
 * returns a new wrapper each time it is called.
 */
package com.drarara.thirdpart.wrapper;

import com.drarara.thirdpart.entity.MessageDdjd;
import com.drarara.thirdpart.vo.MessageDdjdVO;

import java.util.Objects;

import org.springblade.core.mp.support.BaseEntityWrapper;
import org.springblade.core.tool.utils.BeanUtil;

/**
 * 代办信息（钉钉）ddjd包装类,返回视图层所需的字段
 */
public class MessageDdjdWrapper extends BaseEntityWrapper<MessageDdjd, MessageDdjdVO>  {

	public static MessageDdjdWrapper build() {
		return new MessageDdjdWrapper();
 	}

	@Override
	public MessageDdjdVO entityVO(MessageDdjd messageDdjd) {

		// requireNonNull makes a null copy result throw a NullPointerException here instead of
		// returning a null view object.
		return Objects.requireNonNull(BeanUtil.copy(messageDdjd, MessageDdjdVO.class));
	}

}
