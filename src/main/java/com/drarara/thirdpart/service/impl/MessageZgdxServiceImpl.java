package com.drarara.thirdpart.service.impl;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.entity.MessageZgdx;
import com.drarara.thirdpart.mapper.MessageZgdxMapper;
import com.drarara.thirdpart.service.IMessageZgdxService;
import com.drarara.thirdpart.vo.MessageZgdxVO;

import java.util.List;

import org.springblade.core.mp.basic.BasicServiceImpl;
import org.springblade.system.cache.DictCache;
import org.springframework.stereotype.Service;

/**
 * 中国电信消息记录表 服务实现类
 * China Telecom messages are not pushed by request: the fan-out only stores them here, where the
 * telecom platform reads them (see MessageHandleUtils.handleMessageZgdx), so a push sends nothing.
 */
@Service
public class MessageZgdxServiceImpl extends BasicServiceImpl<MessageZgdxMapper, MessageZgdx> implements IMessageZgdxService {

	@Override
	public IPage<MessageZgdxVO> selectMessageZgdxPage(IPage<MessageZgdxVO> page, MessageZgdxVO vo) {
		if (StrUtil.isNotBlank(vo.getQueryKey())) {
			vo.setQueryKey("%" + vo.getQueryKey() + "%");
		}
		List<MessageZgdxVO> vos = baseMapper.selectMessageZgdxPage(page, vo);
		vos.forEach(entity -> {
			if (StrUtil.isNotBlank(entity.getSendStatus())) {
				entity.setSendStatusName(DictCache.getValue("thirdpart_message_send_status", entity.getSendStatus()));
			}
		});
		return page.setRecords(vos);
	}

	@Override
	public int sendMessage() {
		return 0;
	}

	@Override
	public int sendMessage(List<Long> idList) {
		return 0;
	}

	@Override
	public boolean sendMessage(Long id) {
		return false;
	}
}
