/*
 * Maps a MessageGzh entity to MessageGzhVO by copying same-named properties and nothing else.
 */
package com.drarara.thirdpart.wrapper;

import com.drarara.thirdpart.entity.MessageGzh;
import com.drarara.thirdpart.vo.MessageGzhVO;

import java.util.Objects;

import org.springblade.core.mp.support.BaseEntityWrapper;
import org.springblade.core.tool.utils.BeanUtil;

/**
 * 消息服务公众号 包装类,返回视图层所需的字段
 *
 */
public class MessageGzhWrapper extends BaseEntityWrapper<MessageGzh, MessageGzhVO> {

    public static MessageGzhWrapper build() {
		return new MessageGzhWrapper();
 	}

	@Override
	public MessageGzhVO entityVO(MessageGzh messageGzh) {
		// A null copy result raises NullPointerException rather than being returned.
		return Objects.requireNonNull(BeanUtil.copy(messageGzh, MessageGzhVO.class));
	}

}
