package com.drarara.thirdpart.service;

import com.drarara.thirdpart.entity.MessageShort;

import java.util.List;

import org.springblade.core.mp.basic.BasicService;

/**
 * <p>
 * 短信表 服务类
 * </p>
 *
 */
public interface IMessageShortService extends BasicService<MessageShort> {

	/**
	 * 发送消息
	 *
	 * @return
	 */
	int sendMessage();

	/**
	 * 发送消息
	 *
	 * @param messageReceptionId
	 * @return
	 */
	boolean sendMessage(Long messageReceptionId);

	/**
	 * 批量发送短信
	 *
	 * @param messageReceptionIds
	 * @return
	 */
	int sendMessage(List<Long> messageReceptionIds);
	
	
	
}
