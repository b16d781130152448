package com.drarara.thirdpart.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.entity.MessagePlatform;
import com.drarara.thirdpart.vo.MessagePlatformVO;

import java.util.List;

import org.springblade.core.mp.basic.BasicService;

/**
 * 平台消息 服务类
 */
public interface IMessagePlatformService extends BasicService<MessagePlatform> {

	/**
	 * 自定义分页
	 *
	 * @param page
	 * @param query
	 * @return
	 */
	IPage<MessagePlatformVO> selectMessagePlatformPage(IPage<MessagePlatformVO> page, MessagePlatformVO query);

	/**
	 * 定时任务：自动处理消息
	 * @return
	 */
	int sendMessage();

	/**
	 * 手动发送消息单条
	 * @param id
	 * @return
	 */
	boolean sendMessage(Long id);

	/**
	 * 手动发送消息批量
	 * @param ids
	 * @return
	 */
	int sendMessage(List<Long> ids);
}
