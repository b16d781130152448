package com.drarara.thirdpart.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.entity.MessageGzh;
import com.drarara.thirdpart.vo.MessageGzhVO;

import java.util.List;

import org.springblade.core.mp.basic.BasicService;

/**
 * 公众号消息 服务类
 */
public interface IMessageGzhService extends BasicService<MessageGzh> {

	/**
	 * 自定义分页
	 *
	 * @param page
	 * @param query
	 * @return
	 */
	IPage<MessageGzhVO> selectMessageGzhPage(IPage<MessageGzhVO> page, MessageGzhVO query);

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
