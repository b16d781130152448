package com.drarara.thirdpart.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.entity.MessageEmail;
import com.drarara.thirdpart.vo.MessageEmailVO;

import java.util.List;

import org.springblade.core.mp.basic.BasicService;

/**
 * 邮箱消息记录表 服务类
 */
public interface IMessageEmailService extends BasicService<MessageEmail> {

	/**
	 * 自定义分页
	 */
	IPage<MessageEmailVO> selectMessageEmailPage(IPage<MessageEmailVO> page, MessageEmailVO vo);

	/**
	 * 推送全部待推送消息，返回发送成功的条数
	 */
	int sendMessage();

	/**
	 * 推送指定消息，返回发送成功的条数
	 */
	int sendMessage(List<Long> idList);

	/**
	 * 推送单条消息
	 */
	boolean sendMessage(Long id);
}
