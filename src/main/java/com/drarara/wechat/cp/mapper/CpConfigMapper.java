package com.drarara.wechat.cp.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.wechat.cp.entity.CpConfig;
import com.drarara.wechat.cp.vo.CpConfigVO;

import java.util.List;

/**
 * 应用配置表 Mapper 接口
 *
 */
public interface CpConfigMapper extends BaseMapper<CpConfig> {

	/**
	 * 自定义分页
	 *
	 * @param page
	 * @param cpConfig
	 * @return
	 */
	List<CpConfigVO> selectCpConfigPage(IPage page, CpConfigVO cpConfig);

}
