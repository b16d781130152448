package com.drarara.thirdpart.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.entity.MessageReception;
import com.drarara.thirdpart.vo.MessageReceptionVO;

import java.util.List;

import org.springblade.core.mp.basic.BasicService;

/**
 * <p>
 * 消息接收情况表 服务类
 * </p>
 *
 */
public interface IMessageReceptionService extends BasicService<MessageReception> {


	/**
	 * 分页查询
	 *
	 * @param page
	 * @param messageReception
	 * @return
	 */
	IPage<MessageReceptionVO> selectMessageReceptionPage(IPage<MessageReceptionVO> page, MessageReceptionVO messageReception);


	/**
	 * 保存或更新
	 *
	 * @return Boolean
	 */
	boolean saveOrUpdateMessageReception(MessageReceptionVO messageReception);

	/**
	 * 批量保存
	 *
	 * @return Boolean
	 */
	boolean saveBatchMessageReception(List<MessageReceptionVO> messageReceptions);

	/**
	 * 批量处理消息接收情况
	 * @return
	 */
	int handleMessage();

	/**
	 * 单独处理消息接收情况
	 * @return
	 */
	boolean handleMessage(Long id);

	/**
	 * 处理指定的多条消息接收情况
	 * @return
	 */
	int handleMessage(List<Long> ids);



	/**
	 * 处理 MessageShort
	 *
	 * @return
	 */
	int handleMessageShort();


}
