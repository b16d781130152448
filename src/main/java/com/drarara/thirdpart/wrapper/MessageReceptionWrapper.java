/*
 * Converts a MessageReception into its view object by copying properties, then splitting the
 * comma-separated send type into an array.
 */
package com.drarara.thirdpart.wrapper;

import cn.hutool.core.util.StrUtil;

import com.drarara.thirdpart.entity.MessageReception;
import com.drarara.thirdpart.vo.MessageReceptionVO;

import java.util.Objects;

import org.springblade.core.mp.support.BaseEntityWrapper;
import org.springblade.core.tool.utils.BeanUtil;

/**
 * 消息接收 包装类,返回视图层所需的字段
 *
 */
public class MessageReceptionWrapper extends BaseEntityWrapper<MessageReception, MessageReceptionVO> {

    public static MessageReceptionWrapper build() {
		return new MessageReceptionWrapper();
 	}

	@Override
	public MessageReceptionVO entityVO(MessageReception messageReception) {
		// requireNonNull makes a null copy throw NullPointerException before sendType is read.
		MessageReceptionVO messageReceptionVO = Objects.requireNonNull(BeanUtil.copy(messageReception, MessageReceptionVO.class));
		String sendType = messageReceptionVO.getSendType();
		if(StrUtil.isNotBlank(sendType)){
			// For example "1,2" becomes ["1", "2"]; a null or blank sendType leaves the array
			// unset rather than producing an empty element.
			messageReceptionVO.setSendTypeArray(sendType.split(","));
		}

		return messageReceptionVO;
	}

}
