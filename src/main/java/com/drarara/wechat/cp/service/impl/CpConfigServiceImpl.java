/*
 * Config service with a custom paged query delegated to the mapper and a lookup of the enabled row
 * for one agentId.
 */
package com.drarara.wechat.cp.service.impl;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.wechat.cp.entity.CpConfig;
import com.drarara.wechat.cp.mapper.CpConfigMapper;
import com.drarara.wechat.cp.service.ICpConfigService;
import com.drarara.wechat.cp.vo.CpConfigVO;

import org.springblade.core.mp.basic.BasicServiceImpl;
import org.springframework.stereotype.Service;

/**
 * 应用配置表 服务实现类
 *
 */
@Service
public class CpConfigServiceImpl extends BasicServiceImpl<CpConfigMapper, CpConfig> implements ICpConfigService {

	@Override
	public IPage<CpConfigVO> selectCpConfigPage(IPage<CpConfigVO> page, CpConfigVO cpConfig) {
		// The mapper supplies the records, and the page object is returned with them set.
		return page.setRecords(baseMapper.selectCpConfigPage(page, cpConfig));
	}

	@Override
	public CpConfig getByAgentId(Integer agentId) {
		// A null agentId returns null without a query; when several enabled rows share an agentId,
		// limit 1 with no ordering returns one of them.
		return agentId == null ? null : lambdaQuery().eq(CpConfig::getAgentId, agentId).eq(CpConfig::getEnabled, 1).last("limit 1").one();
	}

}
