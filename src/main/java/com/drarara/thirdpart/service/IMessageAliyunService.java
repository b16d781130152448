package com.drarara.thirdpart.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.entity.MessageShort;
import com.drarara.thirdpart.vo.MessageShortVO;

import java.util.List;

import org.springblade.core.mp.basic.BasicService;

/**
 * 阿里云短信 服务类
 * Sends the SMS rows (thirdpart_message_short) through Alibaba Cloud SMS, configured under the
 * message config code "aliyun_duanxin" (ConstantMessage.MESSAGE_NAME_ALIYUN_DUANXIN).
 */
public interface IMessageAliyunService extends BasicService<MessageShort> {

	/**
	 * 自定义分页
	 *
	 * @param page    分页对象
	 * @param message 查询条件（queryKey、personNo 模糊匹配）
	 * @return IPage<MessageShortVO>
	 */
	IPage<MessageShortVO> selectMessagePage(IPage<MessageShortVO> page, MessageShortVO message);

	/**
	 * 发送全部待发送（sendStatus "0"）的短信，一次最多 499 条
	 *
	 * @return 发送成功的条数
	 */
	int sendMessage();

	/**
	 * 发送一条短信
	 *
	 * @param id 主键
	 * @return 是否发送成功
	 */
	boolean sendMessage(Long id);

	/**
	 * 批量发送短信
	 *
	 * @param idList 主键集合
	 * @return 发送成功的条数
	 */
	int sendMessage(List<Long> idList);
}
