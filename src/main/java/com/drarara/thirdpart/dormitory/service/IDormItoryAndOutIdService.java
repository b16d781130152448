package com.drarara.thirdpart.dormitory.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.drarara.thirdpart.dormitory.entity.DormItoryAndOutId;
import com.drarara.thirdpart.dormitory.vo.DormItoryAndOutIdVO;
import com.drarara.thirdpart.dormitory.vo.DormItoryRecordVO;

import java.util.List;

import org.springblade.core.tool.api.R;

/**
 * 智慧宿舍外部用户与楼宇ID 服务类
 */
public interface IDormItoryAndOutIdService extends IService<DormItoryAndOutId> {

	/**
	 * 创建
	 * @return
	 */
	R createItoryAndOutId();


	/**
	 * 保存
	 * @param outId
	 * @param dormCode
	 * @param ioType
	 */
	void saveItoryAndOutId(String outId, String dormCode, String ioType);

	/**
	 * 保存离校记录到智慧宿舍
	 * @param outId
	 * @param dormCode
	 * @param ioType
	 * @param startTime
	 * @param endTime
	 */
	void saveItoryAndOutIdWithTimeRange(String outId, String dormCode, String ioType, String startTime, String endTime);

	/**
	 * 保存
	 * @param outId
	 * @param dormCode
	 * @param ioType
	 * @param startTime
	 * @param endTime
	 * @param granttype
	 */
	void saveItoryAndOutIdNew(String outId, String dormCode, String ioType, String startTime, String endTime, Integer granttype);

	/**
	 * 更新整栋楼的人
	 * @param id
	 */
	R updateCustDept(String id);

	/**
	 * 更新某个人
	 * @param id
	 */
	R updateCustUser(String id);


	/**
	 * 批量更新整栋楼的人
	 * @param ids
	 */
	R updateCustDeptList(List<String> ids);

	/**
	 * 批量更新某个人
	 * @param ids
	 */
	R updateCustUserList(List<String> ids);


	/**
	 * 自定义分页
	 *
	 * @param page
	 * @param dormItoryAndOutId
	 * @return
	 */
	IPage<DormItoryAndOutIdVO> selectDormItoryAndOutIdPage(IPage<DormItoryAndOutIdVO> page, DormItoryAndOutIdVO dormItoryAndOutId);

	/**
	 * A blank studentNo lists all records. A studentNo that resolves to no students gives an empty
	 * page.
	 */
	IPage<DormItoryRecordVO> recordPage(IPage<DormItoryRecordVO> page, DormItoryRecordVO dormItoryRecord);

	/**
	 * Returns only today's records for the given student numbers. A null or empty list gives an
	 * empty result.
	 */
	List<DormItoryRecordVO> recordByTemplate(List<String> stuNos);

	IPage<DormItoryRecordVO> dormRecordPage(IPage<DormItoryRecordVO> page, DormItoryRecordVO dormItoryRecord);

	/**
	 * The implementation swaps ioType "0" and "1" before it stores the row.
	 */
	void saveSxdlItoryAndOutId(String outId, String ioType,String bedId);

	void updateItoryRecord(String id);

    /**
     * Incremental sync: it updates matching rows instead of clearing the table first.
     */
    R createItoryAndOutIdAuto();
}
