package com.drarara.thirdpart.dormitory.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.dormitory.service.IDormItoryAService;
import com.drarara.thirdpart.dormitory.vo.DormItoryVO;

import org.springframework.stereotype.Service;

/**
 * Writes dormitory records for the "A" target: the sync of DormItoryBServiceImpl with the _A params
 * (DORM_ITORY_TYPE_A, DORM_ITORY_ECODE_A, CREATE_DORMITORY_LIMIT_A, createDormItoryAutoA) on the
 * poistorea datasource.
 */
@Service
@DS("poistorea")
public class DormItoryAServiceImpl extends DormItoryBServiceImpl implements IDormItoryAService {

	@Override
	protected String target() {
		return "A";
	}

	@Override
	@DS("poistorea")
	public IPage<DormItoryVO> selectDormItoryPage(IPage<DormItoryVO> page, DormItoryVO dormItory) {
		return super.selectDormItoryPage(page, dormItory);
	}

	@Override
	@DS("poistorea")
	public Boolean realDel() {
		return super.realDel();
	}
}
