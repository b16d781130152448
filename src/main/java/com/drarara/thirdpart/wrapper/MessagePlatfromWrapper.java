/*
 * Maps a MessagePlatform entity to MessagePlatformVO by copying same-named properties, with no
 * lookups or computed fields.
 */
package com.drarara.thirdpart.wrapper;

import com.drarara.thirdpart.entity.MessagePlatform;
import com.drarara.thirdpart.vo.MessagePlatformVO;

import java.util.Objects;

import org.springblade.core.mp.support.BaseEntityWrapper;
import org.springblade.core.tool.utils.BeanUtil;

/**
 * 消息平台 包装类,返回视图层所需的字段
 *
 */
public class MessagePlatfromWrapper extends BaseEntityWrapper<MessagePlatform, MessagePlatformVO> {

    public static MessagePlatfromWrapper build() {
		return new MessagePlatfromWrapper();
 	}

	@Override
	public MessagePlatformVO entityVO(MessagePlatform messagePlatform) {
		// Throws NullPointerException if the copy yields null, so the result is never null.
		return Objects.requireNonNull(BeanUtil.copy(messagePlatform, MessagePlatformVO.class));
	}

}
