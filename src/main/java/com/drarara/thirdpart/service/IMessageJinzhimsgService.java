package com.drarara.thirdpart.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.entity.MessageJinzhimsg;
import com.drarara.thirdpart.vo.MessageJinzhimsgVO;

import java.util.List;

import org.springblade.core.mp.basic.BasicService;

/**
 * 金智消息记录表 服务类
 */
public interface IMessageJinzhimsgService extends BasicService<MessageJinzhimsg> {

	/**
	 * 自定义分页
	 */
	IPage<MessageJinzhimsgVO> selectMessageJinzhimsgPage(IPage<MessageJinzhimsgVO> page, MessageJinzhimsgVO messageJinzhimsg);

	/**
	 * 删除单条记录
	 */
	boolean deleteById(Long id);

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
