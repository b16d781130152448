package com.drarara.thirdpart.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.entity.MessageSystem;
import com.drarara.thirdpart.vo.MessageSystemVO;

import org.springblade.core.mp.basic.BasicService;

/**
 * 系统消息 服务类
 */
public interface IMessageSystemService extends BasicService<MessageSystem> {

	/**
	 * 自定义分页
	 *
	 * @param page
	 * @param query
	 * @return
	 */
	IPage<MessageSystemVO> selectMessageSystemPage(IPage<MessageSystemVO> page, MessageSystemVO query);

}
