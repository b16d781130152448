/*
 * Maps this channel's message records to view objects by copying properties with matching names.
 */
package com.drarara.thirdpart.wrapper;

import com.drarara.thirdpart.entity.MessageWeiXiao;
import com.drarara.thirdpart.vo.MessageWeiXiaoVO;

import java.util.Objects;

import org.springblade.core.mp.support.BaseEntityWrapper;
import org.springblade.core.tool.utils.BeanUtil;

/**
 * 微校消息记录表 包装类
 */
public class MessageWeiXiaoWrapper extends BaseEntityWrapper<MessageWeiXiao, MessageWeiXiaoVO> {

	/**
	 * Each call creates a new wrapper.
	 */
	public static MessageWeiXiaoWrapper build() {
		return new MessageWeiXiaoWrapper();
	}

	@Override
	public MessageWeiXiaoVO entityVO(MessageWeiXiao messageWeiXiao) {
		// A null copy result is turned into a NullPointerException instead of being returned.
		return Objects.requireNonNull(BeanUtil.copy(messageWeiXiao, MessageWeiXiaoVO.class));
	}
}
