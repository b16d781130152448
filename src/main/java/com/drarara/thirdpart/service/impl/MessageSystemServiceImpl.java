/*
 * Pages through system message records, wrapping the query key and trimmed person number in % so
 * the mapper can match substrings.
 */
package com.drarara.thirdpart.service.impl;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.entity.MessageSystem;
import com.drarara.thirdpart.mapper.MessageSystemMapper;
import com.drarara.thirdpart.service.IMessageSystemService;
import com.drarara.thirdpart.vo.MessageSystemVO;

import java.util.List;

import org.springblade.core.mp.basic.BasicServiceImpl;
import org.springblade.system.cache.DictCache;
import org.springframework.stereotype.Service;

/**
 * 系统消息记录表 服务实现类
 *
 */
@Service
public class MessageSystemServiceImpl extends BasicServiceImpl<MessageSystemMapper, MessageSystem> implements IMessageSystemService {

	@Override
	public IPage<MessageSystemVO> selectMessageSystemPage(IPage<MessageSystemVO> page, MessageSystemVO vo) {
		if (StrUtil.isNotBlank(vo.getQueryKey())) {
			vo.setQueryKey("%" + vo.getQueryKey() + "%");
		}
		if(StrUtil.isNotBlank(vo.getPersonNo())){
			vo.setPersonNo("%" + vo.getPersonNo().trim() + "%");
		}
		// A null or empty result skips the naming step and is set on the page as returned.
		List<MessageSystemVO> vos = baseMapper.selectMessageSystemPage(page, vo);
		if (vos != null && !vos.isEmpty()) {
			vos.forEach(entity -> {
				if (StrUtil.isNotBlank(entity.getSendStatus())) {
					// Unlike the other message services, this one names the send status through
					// the yes_no dictionary, so its values are looked up as yes/no codes.
					entity.setSendStatusName(DictCache.getValue("yes_no", entity.getSendStatus()));
				}
			});
		}
		return page.setRecords(vos);
	}
}
