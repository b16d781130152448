package com.drarara.thirdpart.service.impl;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.drarara.thirdpart.entity.MessageSystem;
import com.drarara.thirdpart.mapper.MessageSystemAdditionMapper;
import com.drarara.thirdpart.service.IMessageSystemAdditionService;
import com.drarara.thirdpart.vo.MessageSystemAdditionVO;

import org.springblade.core.mp.basic.BasicServiceImpl;
import org.springblade.core.tool.api.R;
import org.springframework.stereotype.Service;

/**
 * 系统消息(扩展查询) 服务实现类
 */
@Service
public class MessageSystemAdditionServiceImpl extends BasicServiceImpl<MessageSystemAdditionMapper, MessageSystem> implements IMessageSystemAdditionService {

	@Override
	public IPage<MessageSystemAdditionVO> selectMessageSystemAdditionPage(IPage<MessageSystemAdditionVO> page, MessageSystemAdditionVO messageSystemAdditionVO) {
		return page.setRecords(baseMapper.selectMessageSystemAdditionPage(page, messageSystemAdditionVO));
	}

	/**
	 * 未读(sendStatus为0)的系统消息数，userId为用户账号
	 */
	@Override
	public R getUnReadCount(String userId) {
		if (StrUtil.isBlank(userId)) {
			return R.fail("未获取到当前用户");
		}
		return R.data(this.count(Wrappers.<MessageSystem>lambdaQuery()
			.eq(MessageSystem::getSendStatus, "0")
			.eq(MessageSystem::getPersonNo, userId)));
	}
}
