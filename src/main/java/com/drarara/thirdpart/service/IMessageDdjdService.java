package com.drarara.thirdpart.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.entity.MessageDdjd;
import com.drarara.thirdpart.vo.MessageDdjdVO;

import java.util.List;

import org.springblade.core.mp.basic.BasicService;

/**
 * ddjd消息记录表 服务类
 */
public interface IMessageDdjdService extends BasicService<MessageDdjd> {

	/**
	 * 自定义分页
	 */
	IPage<MessageDdjdVO> selectMessageDdjdPage(IPage<MessageDdjdVO> page, MessageDdjdVO vo);

	/**
	 * 推送全部待推送消息
	 */
	int sendMessage();

	/**
	 * 推送指定消息
	 */
	int sendMessage(List<Long> idList);

	/**
	 * 推送单条消息
	 */
	boolean sendMessage(Long id);
}
