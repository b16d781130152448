package com.drarara.thirdpart.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.entity.MessageWmxy;
import com.drarara.thirdpart.vo.MessageWmxyVO;

import java.util.List;

import org.springblade.core.mp.basic.BasicService;

/**
 * Wmxy消息 服务类
 */
public interface IMessageWmxyService extends BasicService<MessageWmxy> {

	/**
	 * 自定义分页
	 *
	 * @param page
	 * @param query
	 * @return
	 */
	IPage<MessageWmxyVO> selectMessageWmxyPage(IPage<MessageWmxyVO> page, MessageWmxyVO query);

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
