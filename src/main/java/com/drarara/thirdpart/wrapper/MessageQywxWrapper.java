/*
 * Maps a MessageQywx entity to MessageQywxVO by copying same-named properties and adding nothing.
 */
package com.drarara.thirdpart.wrapper;

import com.drarara.thirdpart.entity.MessageQywx;
import com.drarara.thirdpart.vo.MessageQywxVO;

import java.util.Objects;

import org.springblade.core.mp.support.BaseEntityWrapper;
import org.springblade.core.tool.utils.BeanUtil;

/**
 * 消息服务企业微信通告 包装类,返回视图层所需的字段
 *
 */
public class MessageQywxWrapper extends BaseEntityWrapper<MessageQywx, MessageQywxVO> {

    public static MessageQywxWrapper build() {
		return new MessageQywxWrapper();
 	}

	@Override
	public MessageQywxVO entityVO(MessageQywx messageQywx) {
		// A null copy result fails fast with NullPointerException.
		return Objects.requireNonNull(BeanUtil.copy(messageQywx, MessageQywxVO.class));
	}

}
