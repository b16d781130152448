/*
 * Service contract for Weixiao message records, combining paged queries with three ways to send
 * messages.
 */
package com.drarara.thirdpart.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.entity.MessageWeiXiao;
import com.drarara.thirdpart.vo.MessageWeiXiaoVO;

import java.util.List;

import org.springblade.core.mp.basic.BasicService;
import org.springblade.core.tool.api.R;

/**
 * 第三方服务的微信消息服务类
 */
public interface IMessageWeiXiaoService extends BasicService<MessageWeiXiao> {

	/**
	 * 自定义分页
	 */
	IPage<MessageWeiXiaoVO> selectMessageWeiXiaoPage(IPage<MessageWeiXiaoVO> page, MessageWeiXiaoVO messageWeiXiao);

	/**
	 * In the implementation, sends up to 499 records in waiting status and returns how many
	 * succeeded.
	 */
	int sendMessage();

	/**
	 * False for a null id, a missing row, an already-successful message or any send failure.
	 */
	boolean sendMessage(Long id);
	/**
	 * Returns the number of ids whose messages were sent successfully on this call.
	 */
	int sendMessage(List<Long> idList);

	R test();
}
