/*
 * Service contract for the dormitory definition table: the generic MyBatis-Plus CRUD of IService,
 * plus createDormItory, a paged query of DormItoryVO rows filtered by a VO, and realDel.
 */
package com.drarara.thirdpart.dormitory.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.drarara.thirdpart.dormitory.entity.DormItory;
import com.drarara.thirdpart.dormitory.vo.DormItoryVO;

/**
 * 宿舍定义表 服务类
 */
public interface IDormItoryService extends IService<DormItory> {

	void createDormItory();

	IPage<DormItoryVO> selectDormItoryPage(IPage<DormItoryVO> page, DormItoryVO dormItory);

	Boolean realDel();
}
