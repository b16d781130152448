package com.drarara.thirdpart.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.entity.MessageDingTalk;
import com.drarara.thirdpart.vo.MessageDingTalkVO;

import java.util.List;

import org.springblade.core.mp.basic.BasicService;

/**
 * 钉钉消息 服务类
 */
public interface IMessageDingTalkService extends BasicService<MessageDingTalk> {

	/**
	 * 自定义分页
	 *
	 * @param page
	 * @param query
	 * @return
	 */
	IPage<MessageDingTalkVO> selectMessageDingTalkPage(IPage<MessageDingTalkVO> page, MessageDingTalkVO query);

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

	/**
	 * 定时任务：自动更新消息状态
	 * @return
	 */
	boolean updateSendMessageStatus();

	String querySendMessageStatus(Long id) throws Exception;

	String querySendMessageResult(Long id) throws Exception;
}
