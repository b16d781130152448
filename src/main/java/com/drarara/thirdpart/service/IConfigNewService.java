package com.drarara.thirdpart.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.entity.ConfigNew;
import com.drarara.thirdpart.vo.ConfigNewVO;

import java.util.List;

import org.springblade.core.mp.basic.BasicService;

/**
 * 新消息配置 服务类
 */
public interface IConfigNewService extends BasicService<ConfigNew> {

	/**
	 * 自定义分页
	 *
	 * @param page
	 * @param configNew
	 * @return
	 */
	IPage<ConfigNewVO> selectConfigNewPage(IPage<ConfigNewVO> page, ConfigNewVO configNew);

	ConfigNew getOneByCode(String code);

	boolean saveOrUpdateConfigNew(ConfigNew configNew);

	/**
	 * 修改启用停用状态
	 * @param ids ids
	 * @return
	 */
	boolean updateEnable(List<Long> ids, String isEnable);

}
