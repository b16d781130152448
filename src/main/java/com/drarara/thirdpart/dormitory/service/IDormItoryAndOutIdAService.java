/*
 * Lists the same link and record operations that DormItoryAndOutIdServiceImpl implements for
 * poistore, except dormRecordPage.
 */
package com.drarara.thirdpart.dormitory.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.drarara.thirdpart.dormitory.entity.DormItoryAndOutId;
import com.drarara.thirdpart.dormitory.vo.DormItoryAndOutIdVO;
import com.drarara.thirdpart.dormitory.vo.DormItoryRecordVO;

import java.util.List;

import org.springblade.core.tool.api.R;

/**
 * 智慧宿舍外部用户与楼宇ID 服务类（A 门禁库 poistorea）; see IDormItoryAndOutIdService.
 */
public interface IDormItoryAndOutIdAService extends IService<DormItoryAndOutId> {

	/**
	 * In the poistore version, this call deletes all rows first and then rebuilds them from every
	 * dorm building.
	 */
	R createItoryAndOutId();

	R createItoryAndOutIdAuto();

	void saveItoryAndOutId(String outId, String dormCode, String ioType);

	void saveItoryAndOutIdWithTimeRange(String outId, String dormCode, String ioType, String startTime, String endTime);

	/**
	 * This method takes no buildingCode, unlike the B interface, where dormCode is the third
	 * argument.
	 */
	void saveItoryAndOutIdNew(String outId, String dormCode, String ioType, String startTime, String endTime, Integer granttype);

	void saveSxdlItoryAndOutId(String outId, String ioType, String bedId);

	void updateItoryRecord(String id);

	R updateCustDept(String id);

	R updateCustUser(String id);

	R updateCustDeptList(List<String> ids);

	R updateCustUserList(List<String> ids);

	IPage<DormItoryAndOutIdVO> selectDormItoryAndOutIdPage(IPage<DormItoryAndOutIdVO> page, DormItoryAndOutIdVO dormItoryAndOutId);

	IPage<DormItoryRecordVO> recordPage(IPage<DormItoryRecordVO> page, DormItoryRecordVO dormItoryRecord);

	/**
	 * In the poistore version, this returns today's records for these student numbers, and a null
	 * or empty list gives an empty result.
	 */
	List<DormItoryRecordVO> recordByTemplate(List<String> stuNos);
}
