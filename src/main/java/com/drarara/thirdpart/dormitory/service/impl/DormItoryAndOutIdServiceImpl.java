/*
 * Keeps a table that links person codes to dormitory codes with an in/out flag, and serves paged
 * queries over that table and over access records. A full sync empties the table and rebuilds it
 * from the building list in areasClient and each building's bed data in dormStayFeign. An
 * incremental sync asks only for changes since a timestamp stored as a system parameter, and it
 * upserts rows. All save variants build rows the same way: they read ecode and dormtype from
 * system parameters, set the times and the update flag, and set a grant type only when
 * DORM_INOUT_GRANTTYPE_ISOPEN is "1". The paged queries run a mapper query, then fill name fields
 * for each row through remote clients.
 */
package com.drarara.thirdpart.dormitory.service.impl;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.drarara.basedata.dto.StudentDTO;
import com.drarara.basedata.feign.IAreasClient;
import com.drarara.basedata.feign.IBedClient;
import com.drarara.basedata.vo.AreasVO;
import com.drarara.thirdpart.constant.CommonConstant;
import com.drarara.thirdpart.dormitory.entity.DormItoryAndOutId;
import com.drarara.thirdpart.dormitory.feign.DormStayFeign;
import com.drarara.thirdpart.dormitory.mapper.DormItoryAndOutIdMapper;
import com.drarara.thirdpart.dormitory.service.IDormItoryAndOutIdService;
import com.drarara.thirdpart.dormitory.vo.DormItoryAndOutIdVO;
import com.drarara.thirdpart.dormitory.vo.DormItoryRecordVO;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.tool.api.R;
import org.springblade.core.tool.utils.StringUtil;
import org.springblade.system.cache.DictBizCache;
import org.springblade.system.cache.ParamCache;
import org.springblade.system.cache.SysCache;
import org.springblade.system.entity.DictBiz;
import org.springblade.system.entity.Param;
import org.springblade.system.feign.ISysClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 公寓对外码关联表 服务实现类
 */
@Service
@DS("poistore")
public class DormItoryAndOutIdServiceImpl extends ServiceImpl<DormItoryAndOutIdMapper, DormItoryAndOutId> implements IDormItoryAndOutIdService {
	private static final Logger log = LoggerFactory.getLogger(DormItoryAndOutIdServiceImpl.class);
	/**
	 * Source of the dormitory building list; each building's id drives one bed lookup during a
	 * sync.
	 */
	@Autowired
	private IAreasClient areasClient;
	@Autowired
	private IBedClient bedClient;
	/**
	 * Remote client for bed-by-building data and student lookups by number or name.
	 */
	@Autowired
	private DormStayFeign dormStayFeign;


	/**
	 * In this class it is used only to store the incremental sync mark.
	 */
	@Autowired
	private ISysClient sysClient;

	@Override
	@DS("poistore")
	public R createItoryAndOutId() {
		// Every row is deleted before rebuilding, so each run replaces the whole table. If the
		// building lookup fails, nothing is deleted and a failure is returned.
		R<List<AreasVO>> buildingR = areasClient.getAllDormBuilding("");
		if (!buildingR.isSuccess()) {
			return R.fail("同步失败");
		}
		// The type is parsed before anything is deleted. A missing or non-numeric
		// parameter throws NumberFormatException, and a value outside 3..6 leaves dormCode empty,
		// so no row is written.
		int itoryType = Integer.parseInt(SysCache.getParamByKey("DORM_ITORY_TYPE"));
		baseMapper.realDel();
		AtomicBoolean failed = new AtomicBoolean(false);
		if (buildingR.isSuccess()) {
			List<AreasVO> buildingList = buildingR.getData();
			// A failed bed lookup for one building sets the flag but does not stop the loop. Rows
			// for the other buildings are still written into the already emptied table, so a
			// failed run leaves a partial table.
			buildingList.stream().forEach(build -> {
				R r = dormStayFeign.queryStudentBedByBuilding(build.getId());
				if (r.isSuccess()) {
					// The response data is cast unchecked to rows keyed by column names such as
					// STUDENT_NO, UNIT_ID, FLOOR_ID and ROOM_ID.
					List<Map<String, String>> list = (List<Map<String, String>>) r.getData();
					list.stream().forEach(map -> {
						String dormCode = "";
						String outId = map.get("STUDENT_NO");
						//3楼栋  4单元  5楼层  6房间
						if (itoryType == 3) {
							dormCode = String.valueOf(build.getId());
						} else if (itoryType == 4) {
							dormCode = map.get("UNIT_ID");
						} else if (itoryType == 5) {
							dormCode = map.get("FLOOR_ID");
						} else if (itoryType == 6) {
							dormCode = map.get("ROOM_ID");
						}
						// A row is skipped when the student number or the chosen code is blank.
						// For example, with type 6 and no ROOM_ID in the map, dormCode is null and
						// nothing is saved for that student.
						if (StringUtil.isNotBlank(outId) && StringUtil.isNotBlank(dormCode)) {
							// Every row created by the full sync is written with in/out flag "1".
							this.saveItoryAndOutId(outId, dormCode, "1");
						}
					});
				} else {
					failed.set(true);
				}
			});
		}
		if (failed.get()) {
			return R.fail("同步失败");
		}
		return R.success("同步完成");
	}

	/**
	 * 保存 入住关联 或退宿关联 的写入
	 *
	 * @param outId   人员编码
	 * @param dormCode  寝室或者宿舍编码
	 * @param ioType  出入标识
	 */
	@Override
	@DS("poistore")
	public void saveItoryAndOutId(String outId,String dormCode,String ioType) {
		// Integer.valueOf throws NumberFormatException when DORM_ITORY_TYPE or ioType is missing
		// or not numeric, and this happens before anything is saved.
		String dormType = SysCache.getParamByKey("DORM_ITORY_TYPE");
		String ecode = SysCache.getParamByKey("DORM_ITORY_ECODE");
		DormItoryAndOutId d = new DormItoryAndOutId();
		d.setEcode(ecode);
		d.setOutid(outId);
		d.setDormcode(dormCode);
		d.setDormtype(Integer.valueOf(dormType));
		d.setIotype(Integer.valueOf(ioType));

		// The current time is formatted and then parsed back, which trims it to whole seconds. For
		// example, 10:15:30.789 becomes 10:15:30 for both the start time and the update time.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String startTime = sdf.format(new Date());
		// A far-future end time keeps the link valid until it is changed.
		String endTime = "2099-12-31 23:59:59";
		try {
			d.setStarttime(sdf.parse(startTime));
			d.setEndtime(sdf.parse(endTime));
			d.setUpdatedt(sdf.parse(startTime));
		} catch (ParseException e) {
			// ParseException is rethrown unchecked, so callers do not have to declare it.
			throw new UnsupportedOperationException("错误的时间格式");
		}

		d.setUpdateflag(CommonConstant.UPDATE_FLAG);

		// The grant type is set only when the parameter is exactly "1"; in any other case the
		// field keeps whatever the new entity holds.
		String grantTypeIsOpen = SysCache.getParamByKey("DORM_INOUT_GRANTTYPE_ISOPEN");
		if (StrUtil.isNotBlank(grantTypeIsOpen) && "1".equals(grantTypeIsOpen)) {
			d.setGranttype(CommonConstant.DORM_NORMAL_GRANTTYPE);
		}

		this.save(d);
	}

	/**
	 * 保存 入住关联 或退宿关联 的写入 或者更新
	 *
	 * @param outId   人员编码
	 * @param dormCode  寝室或者宿舍编码
	 * @param ioType  出入标识
	 */
	@DS("poistore")
	public void saveOrUpdateItoryAndOutId(String outId,String dormCode,String ioType) {
		String dormType = SysCache.getParamByKey("DORM_ITORY_TYPE");
		String ecode = SysCache.getParamByKey("DORM_ITORY_ECODE");

		// Looks for an existing row with the same person, code and flag. When one exists it is
		// updated in place, so a repeated incremental sync does not add duplicate rows.
		DormItoryAndOutId d = baseMapper.getMdormItoryAndOutId(outId,dormCode,ioType);
		if (d==null){
			d = new DormItoryAndOutId();
		}

		d.setEcode(ecode);
		d.setOutid(outId);
		d.setDormcode(dormCode);
		d.setDormtype(Integer.valueOf(dormType));
		d.setIotype(Integer.valueOf(ioType));

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String startTime = sdf.format(new Date());
		String endTime = "2099-12-31 23:59:59";
		try {
			d.setStarttime(sdf.parse(startTime));
			d.setEndtime(sdf.parse(endTime));
			d.setUpdatedt(sdf.parse(startTime));
		} catch (ParseException e) {
			throw new UnsupportedOperationException("错误的时间格式");
		}

		d.setUpdateflag(CommonConstant.UPDATE_FLAG);

		String grantTypeIsOpen = SysCache.getParamByKey("DORM_INOUT_GRANTTYPE_ISOPEN");
		if (StrUtil.isNotBlank(grantTypeIsOpen) && "1".equals(grantTypeIsOpen)) {
			d.setGranttype(CommonConstant.DORM_NORMAL_GRANTTYPE);
		}

		// A row loaded from the database has an id and is updated; a freshly created one has none
		// and is inserted.
		if (d.getId()!=null){
			this.updateById(d);
		}else {
			this.save(d);
		}
	}

	@Override
	@DS("poistore")
	public void saveItoryAndOutIdWithTimeRange(String outId, String dormCode, String ioType, String startTime, String endTime) {
		String dormType = SysCache.getParamByKey("DORM_ITORY_TYPE");
		String ecode = SysCache.getParamByKey("DORM_ITORY_ECODE");
		DormItoryAndOutId d = new DormItoryAndOutId();
		d.setEcode(ecode);
		d.setOutid(outId);
		d.setDormcode(dormCode);
		d.setDormtype(Integer.valueOf(dormType));
		d.setIotype(Integer.valueOf(ioType));

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String now = sdf.format(new Date());
		try {
			// Caller-supplied start and end must match yyyy-MM-dd HH:mm:ss. Text that does not
			// parse surfaces as UnsupportedOperationException.
			d.setStarttime(sdf.parse(startTime));
			d.setEndtime(sdf.parse(endTime));
			d.setUpdatedt(sdf.parse(now));
		} catch (ParseException e) {
			throw new UnsupportedOperationException("错误的时间格式");
		}
		d.setUpdateflag(CommonConstant.UPDATE_FLAG);

		String grantTypeIsOpen = SysCache.getParamByKey("DORM_INOUT_GRANTTYPE_ISOPEN");
		if (StrUtil.isNotBlank(grantTypeIsOpen) && "1".equals(grantTypeIsOpen)) {
			// Uses the holiday grant type constant, unlike the plain save, which uses the normal
			// one.
			d.setGranttype(CommonConstant.DORM_HOLIDAY_GRANTTYPE);
		}

		this.save(d);
	}



	/**
	 * 保存 入住关联 或退宿关联 的写入
	 *
	 * @param outId   人员编码
	 * @param dormCode  寝室或者宿舍编码
	 * @param ioType  出入标识
	 */
	@Override
	public void saveItoryAndOutIdNew(String outId, String dormCode, String ioType, String startTime, String endTime, Integer granttype) {
		String dormType = SysCache.getParamByKey("DORM_ITORY_TYPE");
		String ecode = SysCache.getParamByKey("DORM_ITORY_ECODE");
		DormItoryAndOutId d = new DormItoryAndOutId();
		d.setEcode(ecode);
		d.setOutid(outId);
		d.setDormcode(dormCode);
		d.setDormtype(Integer.valueOf(dormType));
		d.setIotype(Integer.valueOf(ioType));

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date now = new Date();
		String updatedt = sdf.format(now);
		// A blank start falls back to the current second and a blank end to 2099-12-31 23:59:59.
		// For example, ("", "") gives a link from now to that far-future date.
		if (StringUtil.isBlank(startTime)){
			startTime = sdf.format(now);
		}
		if (StringUtil.isBlank(endTime)){
			endTime = "2099-12-31 23:59:59";
		}
		try {
			d.setStarttime(sdf.parse(startTime));
			d.setEndtime(sdf.parse(endTime));
			d.setUpdatedt(sdf.parse(updatedt));
		} catch (ParseException e) {
			throw new UnsupportedOperationException("错误的时间格式");
		}

		d.setUpdateflag(CommonConstant.UPDATE_FLAG);

		String grantTypeIsOpen = SysCache.getParamByKey("DORM_INOUT_GRANTTYPE_ISOPEN");
		if (StrUtil.isNotBlank(grantTypeIsOpen) && "1".equals(grantTypeIsOpen)) {
			// The caller's granttype is stored only while the switch parameter is "1"; a null
			// argument leaves the field null.
			d.setGranttype(granttype);
		}

		this.save(d);
	}



	@Override
	@DS("poistore")
	public R updateCustDept(String id) {
		baseMapper.updateCustDept(id);
		// Returns success without checking what the mapper call affected.
		return R.status(true);
	}

	@Override
	@DS("poistore")
	public R updateCustUser(String id) {
		baseMapper.updateCustUser(id);
		return R.status(true);
	}

	@Override
	@DS("poistore")
	public R updateCustDeptList(List<String> ids) {
		// Issues one mapper update per id. An empty list does nothing and still reports success,
		// and a null list throws NullPointerException.
		ids.stream().forEach(id -> {
			baseMapper.updateCustDept(id);
		});
		return R.status(true);
	}

	@Override
	@DS("poistore")
	public R updateCustUserList(List<String> ids) {
		ids.stream().forEach(id -> {
			baseMapper.updateCustUser(id);
		});
		return R.status(true);
	}

	@Override
	@DS("poistore")
	public IPage<DormItoryAndOutIdVO> selectDormItoryAndOutIdPage(IPage<DormItoryAndOutIdVO> page, DormItoryAndOutIdVO dormItoryAndOutId) {
		if (StrUtil.isNotBlank(dormItoryAndOutId.getQueryKey())) {
			// Wraps the key for a LIKE match by changing the caller's object. Passing the same
			// object again wraps it twice, so "abc" becomes "%%abc%%".
			dormItoryAndOutId.setQueryKey("%" + dormItoryAndOutId.getQueryKey() + "%");
		}
		List<DormItoryAndOutIdVO> list = baseMapper.dormItoryAndOutId(page, dormItoryAndOutId);
		list.stream().forEach(vo -> {
			// Each row costs two remote calls. The dormcode must be numeric or Long.valueOf
			// throws, and a failed lookup just leaves the name unset.
			R r = bedClient.getResourcesName(Long.valueOf(vo.getDormcode()), Integer.valueOf(vo.getDormtype()));
			if (r.isSuccess()) {
				vo.setTypeName(String.valueOf(r.getData()));
			}

			R<StudentDTO> stuR = dormStayFeign.getStudentByNo(vo.getOutid());
			if (stuR.isSuccess() && stuR.getData() != null) {
				StudentDTO stu = stuR.getData();
				vo.setStudentName(stu.getStudentName());
			}
		});
		return page.setRecords(list);
	}

	@Override
	@DS("poistore")
	public IPage<DormItoryRecordVO> recordPage(IPage<DormItoryRecordVO> page, DormItoryRecordVO dormItoryRecord) {
		List<DormItoryRecordVO> list = new ArrayList<>();
		String sameDb = SysCache.getParamByKey("dorm_same_db");
		//在同一个库视图
		if ("1".equals(sameDb)) {
			// With dorm_same_db set to "1", the query alone supplies the result and no per-row
			// lookups are made.
			list = baseMapper.recordSameDB(page, dormItoryRecord);
		} else {//不在同一个库
			// The student field is first turned into a list of matching student numbers. If that
			// lookup fails, stuList keeps whatever the caller set.
			if (StrUtil.isNotBlank(dormItoryRecord.getStudentNo())) {
				R<List<String>> stuNoR = dormStayFeign.queryStuNoListForName(dormItoryRecord.getStudentNo());
				log.info("stuNoR--------------->" + stuNoR.getData());
				if (stuNoR.isSuccess() && stuNoR.getData() != null) {
					List<String> stuNoList = stuNoR.getData();
					dormItoryRecord.setStuList(stuNoList);
				}
				log.info("getStuList--------------->" + dormItoryRecord.getStuList());
			}
			list = baseMapper.record(page, dormItoryRecord);
			list.stream().forEach(vo -> {
				log.info("studentNo--------------->" + vo.getStudentNo());
				if (vo.getStudentNo() != null && StringUtil.isNotBlank(vo.getStudentNo())) {

					R<String> r = dormStayFeign.getStrStudentByNo(vo.getStudentNo());
					log.info("r--------------->{}",r);
					if (r.isSuccess() && r.getData() != null) {
						// This client returns the student as a JSON string, which Hutool turns
						// into a StudentDTO before the fields are copied.
						StudentDTO stu = JSONUtil.toBean(r.getData(),StudentDTO.class);
						vo.setDeptName(stu.getDeptName());
						vo.setMajorName(stu.getMajorName());
						vo.setClassName(stu.getClassName());
						vo.setStudentName(stu.getStudentName());
						vo.setSex(stu.getSex());
					}
				}
			});
		}

		return page.setRecords(list);
	}

	@Override
	@DS("poistore")
	public IPage<DormItoryRecordVO> dormRecordPage(IPage<DormItoryRecordVO> page, DormItoryRecordVO dormItoryRecord) {
		List<DormItoryRecordVO> list = new ArrayList<>();

		if (StrUtil.isNotBlank(dormItoryRecord.getStudentNo())) {
			// Uses queryStuNoList, where recordPage uses queryStuNoListForName, to turn the
			// student field into a list of numbers.
			R<List<String>> stuNoR = dormStayFeign.queryStuNoList(dormItoryRecord.getStudentNo());
			if (stuNoR.isSuccess() && stuNoR.getData() != null) {
				List<String> stuNoList = stuNoR.getData();
				dormItoryRecord.setStuList(stuNoList);
			}
		}

		//寝室的区域号
		String termNos = SysCache.getParamByKey("DORM_ITORY_DORM_AREACODE");
		//寝室的区域号传入字段有值
		if (StrUtil.isNotBlank(dormItoryRecord.getSymj())){
			//获取楼栋号字典 做了缓存
			List<DictBiz> bizList = DictBizCache.getList("dorm_inout_dorms");
			// The loop has no break, so the last dictionary entry whose key matches supplies the
			// remark. With no match, the parameter default stays.
			for (DictBiz biz: bizList) {
				if (dormItoryRecord.getSymj().equals(biz.getDictKey())){
					termNos = biz.getRemark();
				}
			}
		}

		//门禁的区域号
		String doorTermNos = SysCache.getParamByKey("DORM_ITORY_DOOR_AREACODE");
		//门禁的区域号传入字段有值
		if (StrUtil.isNotBlank(dormItoryRecord.getMjdm())){
			//获取门禁字典 做了缓存
			List<DictBiz> bizList = DictBizCache.getList("dorm_inout_doors");
			for (DictBiz biz: bizList) {
				if (dormItoryRecord.getMjdm().equals(biz.getDictKey())){
					doorTermNos = biz.getRemark();
				}
			}
		}

		//入退宿记录的类型
		String dormItoryResource = dormItoryRecord.getItoryType();

		// A blank type becomes "99", which falls to the default branch; any value other than "1"
		// or "2" does the same.
		if (StringUtil.isBlank(dormItoryResource)){
			dormItoryResource = "99";
		}

        // Both area code strings are worked out every time, but termNos reaches only recordDorm
        // and doorTermNos only recordDoor.
        switch (dormItoryResource) {
            case "1":
                list = baseMapper.recordDorm(page, dormItoryRecord,termNos);
                break;
            case "2":
                list = baseMapper.recordDoor(page, dormItoryRecord,doorTermNos);
                break;
            default:
                list = baseMapper.record(page, dormItoryRecord);
                break;
        }

		list.stream().forEach(vo -> {
			log.info("studentNo--------------->" + vo.getStudentNo());
			if (vo.getStudentNo() != null && StringUtil.isNotBlank(vo.getStudentNo())) {

				R<StudentDTO> r = dormStayFeign.getStudentByNo(vo.getStudentNo());
				if (r.isSuccess() && r.getData() != null) {
					StudentDTO stu = r.getData();
					vo.setDeptName(stu.getDeptName());
					vo.setMajorName(stu.getMajorName());
					vo.setClassName(stu.getClassName());
					vo.setStudentName(stu.getStudentName());
					vo.setSex(stu.getSex());
				}
			}
		});
		return page.setRecords(list);
	}

	@Override
	@DS("poistore")
	public List<DormItoryRecordVO> recordByTemplate(List<String> stuNos) {
		List<DormItoryRecordVO> list = new ArrayList<>();
		// A null or empty list returns an empty list without querying.
		if (stuNos != null && !stuNos.isEmpty()) {
			DormItoryRecordVO dormItoryRecord = new DormItoryRecordVO();
			dormItoryRecord.setStuList(stuNos);
			Date date = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// The window is today in the server's time zone. endOfDay includes milliseconds, but
			// formatting trims it to 23:59:59.
			DateTime begin = DateUtil.beginOfDay(date);
			DateTime end = DateUtil.endOfDay(date);
			dormItoryRecord.setStartTime(sdf.format(begin));
			dormItoryRecord.setEndTime(sdf.format(end));
			list = baseMapper.recordByStuNo(dormItoryRecord);
		}
		return list;
	}

	@Override
	@DS("poistore")
	public void saveSxdlItoryAndOutId(String outId, String ioType, String bedId) {
		// A null map from queryRoom would throw NullPointerException on the next line.
		Map<String, String> bedMap = baseMapper.queryRoom(bedId);
		String bedName = bedMap.get("BED_NAME");
		String roomId = bedMap.get("ROOM_ID");

		// 出入标识取反
		if ("0".equals(ioType)) {
			ioType = "1";
		} else if ("1".equals(ioType)) {
			ioType = "0";
		}
		// Writes a room-user record with roomChief "0" through the mapper, not a row of the link
		// table.
		this.saveRoomUser(bedName, "0", roomId, outId, ioType);
	}

	@Override
	public void updateItoryRecord(String id) {
		baseMapper.updateItoryRecord(id);
	}

	/**
	 * Passes straight through to the mapper; sync code in this class calls it with the inverted
	 * flag.
	 */
	public void saveRoomUser(String bedName, String roomChief, String roomId, String studentNo, String ioType) {
		baseMapper.saveRoomUser(bedName, roomChief, roomId, studentNo, ioType);
	}

	/**
	 * 按上次同步时间增量保存 入住关联 的写入或更新
	 *
	 */
	@Override
	@DS("poistore")
	public R createItoryAndOutIdAuto() {
		// A missing mark becomes an empty string, and that string is sent as-is to the
		// time-filtered bed lookup.
		String lastSyncTime = ParamCache.getValue("createItoryAndOutIdAuto");
		if (lastSyncTime == null) {
			lastSyncTime = "";
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The mark is captured before any remote call, so changes made while the run is in
		// progress fall after it and are picked up by the next run.
		String syncStartTime = sdf.format(new Date());
		R<List<AreasVO>> buildingR = areasClient.getDormBuildingByUpdateTime("", "");
		// Unlike the full sync, nothing is deleted; rows are only added or updated through
		// saveOrUpdateItoryAndOutId.
		int itoryType = Integer.parseInt(SysCache.getParamByKey("DORM_ITORY_TYPE"));
		AtomicBoolean failed = new AtomicBoolean(false);
		if (buildingR.isSuccess()) {
			List<AreasVO> buildingList = buildingR.getData();
			// lastSyncTime is reassigned above, so this effectively final copy is what lets the lambda
			// below read it.
			String finalTime = lastSyncTime;
			buildingList.stream().forEach(build -> {
				R r1 = dormStayFeign.queryStudentBedByBuildingAndTime(build.getId(), finalTime);
				if (r1.isSuccess()) {
					List<Map<String, String>> list = (List<Map<String, String>>) r1.getData();
					list.stream().forEach(map -> {
						String dormCode = "";
						String outId = map.get("STUDENT_NO");
						//3楼栋  4单元  5楼层  6房间
						if (itoryType == 3) {
							dormCode = String.valueOf(build.getId());
						} else if (itoryType == 4) {
							dormCode = map.get("UNIT_ID");
						} else if (itoryType == 5) {
							dormCode = map.get("FLOOR_ID");
						} else if (itoryType == 6) {
							dormCode = map.get("ROOM_ID");
						}
						if (StringUtil.isNotBlank(outId) && StringUtil.isNotBlank(dormCode)) {
							this.saveOrUpdateItoryAndOutId(outId, dormCode, "1");
						}
					});
				} else {
					failed.set(true);
				}
			});
		}
		// The new sync mark is taken before the buildings are processed and is only saved when the
		// building and bed lookups succeeded. The next incremental run only asks for records changed since
		// that moment.
		if (!buildingR.isSuccess() || failed.get()) {
			return R.fail("同步失败");
		}
		Param param = new Param();
		param.setParamKey("createItoryAndOutIdAuto");
		param.setParamValue(syncStartTime);
		// The result of the parameter save is not checked, so success is reported even if the mark
		// was not stored.
		sysClient.saveOrUpdateParam(param);
		return R.success("同步完成");
	}
}
