/*
 * Declares the service for message configuration records: a custom page query, save-or-update,
 * lookups of message types and of one config by code, and a bulk switch of the enabled state for a
 * list of ids.
 */
package com.drarara.thirdpart.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.entity.MessageConfig;
import com.drarara.thirdpart.vo.MessageConfigVO;

import java.util.List;
import java.util.Map;

import org.springblade.core.mp.basic.BasicService;

/**
 * 消息配置 服务类
 */
public interface IMessageConfigService extends BasicService<MessageConfig> {

	/**
	 * 自定义分页
	 *
	 * @param page
	 * @param query
	 * @return
	 */
	IPage<MessageConfigVO> selectMessageConfigPage(IPage<MessageConfigVO> page, MessageConfigVO query);

	boolean saveOrUpdateConfigNew(MessageConfig messageConfig);

	List<Map<String, String>> getMessageTypeList(MessageConfig query);
	List<String> getMessageTypeCodeList(boolean isEnableFilter);

	/**
	 * Looks up a single config using the message type code passed as messageType.
	 */
	MessageConfig getOneByCode(String messageType);

	/**
	 * 修改启用停用状态
	 * @param ids ids
	 * @return
	 */
	boolean updateEnable(List<Long> ids, String isEnable);
}
