package com.drarara.thirdpart.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.entity.MessageQywx;
import com.drarara.thirdpart.vo.MessageQywxVO;

import java.util.List;

import org.springblade.core.mp.basic.BasicService;

/**
 * 企业微信消息 服务类
 */
public interface IMessageQywxService extends BasicService<MessageQywx> {

	/**
	 * 自定义分页
	 *
	 * @param page
	 * @param query
	 * @return
	 */
	IPage<MessageQywxVO> selectMessageQywxPage(IPage<MessageQywxVO> page, MessageQywxVO query);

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
