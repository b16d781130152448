/*
 * Maps a MessageSystem entity to MessageSystemVO by copying same-named properties, with no extra
 * fields or lookups.
 */
package com.drarara.thirdpart.wrapper;

import com.drarara.thirdpart.entity.MessageSystem;
import com.drarara.thirdpart.vo.MessageSystemVO;

import java.util.Objects;

import org.springblade.core.mp.support.BaseEntityWrapper;
import org.springblade.core.tool.utils.BeanUtil;

/**
 * system消息 包装类,返回视图层所需的字段
 *
 */
public class MessageSystemWrapper extends BaseEntityWrapper<MessageSystem, MessageSystemVO> {

    public static MessageSystemWrapper build() {
		return new MessageSystemWrapper();
 	}

	@Override
	public MessageSystemVO entityVO(MessageSystem messageSystem) {
		// Throws NullPointerException if the copy yields null, so callers always get a view
		// object.
		return Objects.requireNonNull(BeanUtil.copy(messageSystem, MessageSystemVO.class));
	}

}
