/*
 * Declares the same four operations as IDormItoryService. DormItoryAServiceImpl provides them by
 * reusing DormItoryBServiceImpl with target A on the poistorea datasource.
 */
package com.drarara.thirdpart.dormitory.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.drarara.thirdpart.dormitory.entity.DormItory;
import com.drarara.thirdpart.dormitory.vo.DormItoryVO;

/**
 * 宿舍定义表 服务类（A 门禁库 poistorea，参数以 _A 结尾）; see IDormItoryService.
 */
public interface IDormItoryAService extends IService<DormItory> {

	void createDormItory();

	void createDormItoryAuto();

	IPage<DormItoryVO> selectDormItoryPage(IPage<DormItoryVO> page, DormItoryVO dormItory);

	Boolean realDel();
}
