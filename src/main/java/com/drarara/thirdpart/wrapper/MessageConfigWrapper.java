/*
 * Produces a MessageConfigVO from a MessageConfig by plain property copy, adding nothing beyond
 * the entity's own fields.
 */
package com.drarara.thirdpart.wrapper;

import com.drarara.thirdpart.entity.MessageConfig;
import com.drarara.thirdpart.vo.MessageConfigVO;

import java.util.Objects;

import org.springblade.core.mp.support.BaseEntityWrapper;
import org.springblade.core.tool.utils.BeanUtil;

/**
 * 消息服务配置 包装类,返回视图层所需的字段
 */
public class MessageConfigWrapper extends BaseEntityWrapper<MessageConfig, MessageConfigVO> {

    public static MessageConfigWrapper build() {
		return new MessageConfigWrapper();
 	}

	@Override
	public MessageConfigVO entityVO(MessageConfig messageConfig) {
		// Fails with NullPointerException if the copy returns null, so callers never receive a
		// null view object.
		return Objects.requireNonNull(BeanUtil.copy(messageConfig, MessageConfigVO.class));
	}

}
