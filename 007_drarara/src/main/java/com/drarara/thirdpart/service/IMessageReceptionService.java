package com.drarara.thirdpart.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.entity.MessageReception;
import com.drarara.thirdpart.vo.MessageReceptionVO;

import java.util.List;

import org.springblade.core.mp.basic.BasicService;

/**
 * 消息接收 服务类
 */
public interface IMessageReceptionService extends BasicService<MessageReception> {

	/**
	 * 自定义分页
	 *
	 * @param page
	 * @param query
	 * @return
	 */
	IPage<MessageReceptionVO> selectMessageReceptionPage(IPage<MessageReceptionVO> page, MessageReceptionVO query);

	boolean saveOrUpdateMessageReception(MessageReceptionVO messageReception);

	boolean saveBatchMessageReception(List<MessageReceptionVO> messageReception);

	/**
	 * 定时任务：自动处理需要处理的接收消息
	 * @return
	 */
	int handleMessage();

	/**
	 * 手动处理接收消息单条
	 * @param id
	 * @return
	 */
	boolean handleMessage(Long id);

	/**
	 * 手动处理接收消息批量
	 * @param ids
	 * @return
	 */
	int handleMessage(List<Long> ids);
}
