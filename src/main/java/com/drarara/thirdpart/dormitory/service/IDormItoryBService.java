/*
 * Declares the same four operations as IDormItoryService for the B target. DormItoryAServiceImpl
 * extends DormItoryBServiceImpl, so changing the B implementation also changes A wherever A does
 * not override it.
 */
package com.drarara.thirdpart.dormitory.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.drarara.thirdpart.dormitory.entity.DormItory;
import com.drarara.thirdpart.dormitory.vo.DormItoryVO;

/**
 * 宿舍定义表 服务类（B 门禁库 poistoreb，参数以 _B 结尾）; see IDormItoryService.
 */
public interface IDormItoryBService extends IService<DormItory> {

	void createDormItory();

	void createDormItoryAuto();

	IPage<DormItoryVO> selectDormItoryPage(IPage<DormItoryVO> page, DormItoryVO dormItory);

	Boolean realDel();
}
