package com.drarara.wechat.cp.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.wechat.cp.entity.CpConfig;
import com.drarara.wechat.cp.vo.CpConfigVO;

import org.springblade.core.mp.basic.BasicService;

/**
 * 应用配置表 服务类
 *
 */
public interface ICpConfigService extends BasicService<CpConfig> {

	/**
	 * 自定义分页
	 *
	 * @param page
	 * @param cpConfig
	 * @return
	 */
	IPage<CpConfigVO> selectCpConfigPage(IPage<CpConfigVO> page, CpConfigVO cpConfig);

	/**
	 * 按应用ID取启用的配置，没有时返回 null
	 *
	 * @param agentId 应用ID
	 * @return 配置
	 */
	CpConfig getByAgentId(Integer agentId);

}
