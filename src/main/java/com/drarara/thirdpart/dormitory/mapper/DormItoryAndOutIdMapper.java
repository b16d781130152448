/*
 * MyBatis-Plus mapper for rows that link an outside person id (outId) to a dormitory code. It also
 * declares the record lookups and update and insert statements that the dormitory services call.
 * Paged methods take the caller's IPage so that the page can be filled. Their filter object is
 * bound under the name "query".
 */
package com.drarara.thirdpart.dormitory.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.dormitory.entity.DormItoryAndOutId;
import com.drarara.thirdpart.dormitory.vo.DormItoryAndOutIdVO;
import com.drarara.thirdpart.dormitory.vo.DormItoryRecordVO;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

/**
 * 智慧宿舍外部用户与楼宇ID Mapper 接口
 */
public interface DormItoryAndOutIdMapper extends BaseMapper<DormItoryAndOutId> {

	/**
	 * 更新智慧宿舍整栋楼用户
	 * @param id
	 */
	void updateCustDept(String id);

	/**
	 * 更新智慧宿舍个人用户
	 * @param id
	 */
	void updateCustUser(String id);

	/**
	 * 删除
	 */
	void realDel();

	/**
	 * 分页查询
	 * @param page
	 * @param dormItoryAndOutId
	 * @return
	 */
	List<DormItoryAndOutIdVO> dormItoryAndOutId(IPage<DormItoryAndOutIdVO> page, @Param("query")DormItoryAndOutIdVO dormItoryAndOutId);

	List<DormItoryRecordVO> record(IPage<DormItoryRecordVO> page, @Param("query")DormItoryRecordVO dormItoryRecord);

	/**
	 * Records when the door-access tables sit in the platform's database: the student filter
	 * matches the record's student number directly.
	 */
	List<DormItoryRecordVO> recordSameDB(IPage<DormItoryRecordVO> page, @Param("query")DormItoryRecordVO dormItoryRecord);

	/**
	 * Unpaged record query. recordByTemplate calls it with a student-number list and a start and
	 * end time that span the current day.
	 */
	List<DormItoryRecordVO> recordByStuNo(@Param("query")DormItoryRecordVO dormItoryRecord);

	List<DormItoryRecordVO> recordDorm(IPage<DormItoryRecordVO> page, @Param("query")DormItoryRecordVO dormItoryRecord,String dormCode);

	List<DormItoryRecordVO> recordDoor(IPage<DormItoryRecordVO> page, @Param("query")DormItoryRecordVO dormItoryRecord,String doorCode);

	/**
	 * Called with roomChief always "0" by the service's saveSxdlItoryAndOutId, after that method
	 * has swapped ioType.
	 */
	void saveRoomUser(String bedName, String roomChief, String roomId, String studentNo, String ioType);

	/**
	 * The service reads the BED_NAME and ROOM_ID keys from the returned map for the given bed.
	 */
	Map<String,String> queryRoom(String bedId);

	void updateItoryRecord(String id);

	/**
	 * The upsert path treats a null result as "no existing row" and inserts a new one.
	 */
	DormItoryAndOutId getMdormItoryAndOutId(String outId, String dormCode, String ioType);

	void updateCardSnrByOutId(String outId, String cardSnr);

	void insertDormItoryAndOutId(String ecode, String outId, String buildingCode, String dormCode,
								 int dormType, int ioType, String startTime,
								 String endTime, String updateDt, int updateFlag);

	void updateBuilingCode(String outId, String dormCode, String ioType, String buildingCode);

	void updateCardNoByOutId(String outId, String cardNo);
}
