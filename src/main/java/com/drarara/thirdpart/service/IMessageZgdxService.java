package com.drarara.thirdpart.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.entity.MessageZgdx;
import com.drarara.thirdpart.vo.MessageZgdxVO;

import java.util.List;

import org.springblade.core.mp.basic.BasicService;

/**
 * 中国电信消息记录表 服务类
 */
public interface IMessageZgdxService extends BasicService<MessageZgdx> {

	/**
	 * 自定义分页
	 */
	IPage<MessageZgdxVO> selectMessageZgdxPage(IPage<MessageZgdxVO> page, MessageZgdxVO vo);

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
