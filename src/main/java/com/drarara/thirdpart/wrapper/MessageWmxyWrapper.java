/*
 * Maps a MessageWmxy entity to MessageWmxyVO by copying same-named properties and nothing more.
 */
package com.drarara.thirdpart.wrapper;

import com.drarara.thirdpart.entity.MessageWmxy;
import com.drarara.thirdpart.vo.MessageWmxyVO;

import java.util.Objects;

import org.springblade.core.mp.support.BaseEntityWrapper;
import org.springblade.core.tool.utils.BeanUtil;

/**
 * 消息格式wmxy 包装类,返回视图层所需的字段
 */
public class MessageWmxyWrapper extends BaseEntityWrapper<MessageWmxy, MessageWmxyVO> {

    public static MessageWmxyWrapper build() {
		return new MessageWmxyWrapper();
 	}

	@Override
	public MessageWmxyVO entityVO(MessageWmxy messageWmxy) {
		// A null copy result raises NullPointerException instead of being returned.
		return Objects.requireNonNull(BeanUtil.copy(messageWmxy, MessageWmxyVO.class));
	}

}
