/*
 * Maps a MessageDingTalk entity to MessageDingTalkVO by copying same-named properties, without any
 * extra lookup or derived field.
 */
package com.drarara.thirdpart.wrapper;

import com.drarara.thirdpart.entity.MessageDingTalk;
import com.drarara.thirdpart.vo.MessageDingTalkVO;

import java.util.Objects;

import org.springblade.core.mp.support.BaseEntityWrapper;
import org.springblade.core.tool.utils.BeanUtil;

/**
 * 钉钉消息 包装类,返回视图层所需的字段
 *
 */
public class MessageDingTalkWrapper extends BaseEntityWrapper<MessageDingTalk, MessageDingTalkVO> {

    public static MessageDingTalkWrapper build() {
		return new MessageDingTalkWrapper();
 	}

	@Override
	public MessageDingTalkVO entityVO(MessageDingTalk messageDingTalk) {
		// requireNonNull turns a null copy result into an immediate NullPointerException.
		return Objects.requireNonNull(BeanUtil.copy(messageDingTalk, MessageDingTalkVO.class));
	}

}
