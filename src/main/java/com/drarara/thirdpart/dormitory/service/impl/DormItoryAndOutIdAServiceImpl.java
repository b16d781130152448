/*
 * Keeps student-to-dormitory access rows in the data source chosen by @DS("poistorea"), and serves
 * paged views of those rows and of access records. The full sync fetches every dorm building and
 * queries each building's student beds through DormStayFeign. Only when every query succeeds does
 * it wipe the table with realDel and insert one row per student. The incremental sync upserts only
 * the buildings listed in a system parameter, then stores its own start time as the next run's
 * cursor. Each save method builds its row the same way: the dorm type and ecode come from system
 * parameters, times use yyyy-MM-dd HH:mm:ss, and a grant type is set only when
 * DORM_INOUT_GRANTTYPE_ISOPEN is "1".
 */
package com.drarara.thirdpart.dormitory.service.impl;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;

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
import com.drarara.thirdpart.dormitory.service.IDormItoryAndOutIdAService;
import com.drarara.thirdpart.dormitory.vo.DormItoryAndOutIdVO;
import com.drarara.thirdpart.dormitory.vo.DormItoryRecordVO;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.tool.api.R;
import org.springblade.core.tool.utils.StringUtil;
import org.springblade.system.cache.ParamCache;
import org.springblade.system.cache.SysCache;
import org.springblade.system.entity.Param;
import org.springblade.system.feign.ISysClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@DS("poistorea")
public class DormItoryAndOutIdAServiceImpl extends ServiceImpl<DormItoryAndOutIdMapper, DormItoryAndOutId> implements IDormItoryAndOutIdAService {
	private static final Logger log = LoggerFactory.getLogger(DormItoryAndOutIdAServiceImpl.class);

	@Autowired
	private IAreasClient areasClient;
	@Autowired
	private IBedClient bedClient;
	@Autowired
	private DormStayFeign dormStayFeign;
	@Autowired
	private ISysClient sysClient;


    @Override
    @DS("poistorea")
    public R createItoryAndOutId() {
		R<List<AreasVO>> buildingR = areasClient.getAllDormBuilding("");
		// Values 3 to 6 choose whether the building, unit, floor or room id becomes the dorm code.
		// Any other value leaves every dormCode empty, so no rows are saved. A non-numeric
		// parameter throws NumberFormatException here.
		int itoryType = Integer.parseInt(SysCache.getParamByKey("DORM_ITORY_TYPE_A"));

		if(!buildingR.isSuccess()) {
			return R.fail("同步失败");
		}
		List<AreasVO> buildingList = buildingR.getData();
		List<R> resultList = new ArrayList<>();
		// All buildings are queried before the table is touched, so a failure on any building
		// returns early and the existing rows are kept.
		for(AreasVO build : buildingList) {
			R r = dormStayFeign.queryStudentBedByBuilding(build.getId());
			if(!r.isSuccess()) {
				return R.fail("同步失败");
			}
			resultList.add(r);
		}
		//清除原数据导入新数据
		baseMapper.realDel();
		// resultList was filled in the same order as buildingList, so index i pairs each building
		// with its own query result.
		for(int i = 0; i < buildingList.size(); i++) {
			AreasVO build = buildingList.get(i);
			List<Map<String, String>> list = (List) resultList.get(i).getData();
			list.stream().forEach(map -> {
				String dormCode = "";
				// A missing key becomes an empty string, so the row is skipped.
				String outId = valueOrEmpty(map.get("STUDENT_NO"));
				// Example: with type 3, every student in building 12 gets dormCode "12". With type
				// 6, each student gets the ROOM_ID from their own bed row.
				if(itoryType == 3) {
					dormCode = String.valueOf(build.getId());
				}else if(itoryType == 4) {
					dormCode = valueOrEmpty(map.get("UNIT_ID"));
				}else if(itoryType == 5) {
					dormCode = valueOrEmpty(map.get("FLOOR_ID"));
				}else if(itoryType == 6) {
					dormCode = valueOrEmpty(map.get("ROOM_ID"));
				}
				// Rows are inserted with ioType "1" and no duplicate lookup, which relies on the
				// table having just been emptied.
				if(StringUtil.isNotBlank(outId) && StringUtil.isNotBlank(dormCode)) {
					saveItoryAndOutId(outId, dormCode, "1");
				}

			});
		}
        return R.success("同步完成");
    }

	/**
	 * Maps null to "" so the blank checks reject a missing value, rather than storing the text
	 * "null" that String.valueOf would give.
	 */
	private static String valueOrEmpty(Object value) {
		return value == null ? "" : String.valueOf(value);
	}

	/**
	 * 保存
	 * @param outId
	 * @param dormCode
	 * @param ioType
	 */
	@Override
	@DS("poistorea")
	public void saveItoryAndOutId(String outId, String dormCode, String ioType) {
		String dormType = SysCache.getParamByKey("DORM_ITORY_TYPE_A");
		String ecode = SysCache.getParamByKey("DORM_ITORY_ECODE_A");
		DormItoryAndOutId d = new DormItoryAndOutId();
		d.setEcode(ecode);
		d.setOutid(outId);
		d.setDormcode(dormCode);
		// Integer.valueOf throws NumberFormatException if the type parameter or ioType is not
		// numeric, and then nothing is saved.
		d.setDormtype(Integer.valueOf(dormType));
		d.setIotype(Integer.valueOf(ioType));
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Formatting now and parsing it back drops the milliseconds, so the start and update times
		// are whole seconds.
		String startTime=sdf.format(new Date());
		String endTime = "2099-12-31 23:59:59";
		// These strings come from the same pattern, so parsing cannot fail here. The catch exists
		// only because ParseException is checked.
		try {
			d.setStarttime(sdf.parse(startTime));
			d.setEndtime(sdf.parse(endTime));
			d.setUpdatedt(sdf.parse(startTime));
		} catch (ParseException e) {
			throw new UnsupportedOperationException("错误的时间格式");
		}
		d.setUpdateflag(CommonConstant.UPDATE_FLAG);
		String grantTypeIsOpen = SysCache.getParamByKey("DORM_INOUT_GRANTTYPE_ISOPEN");
		// When the switch is off, or the parameter is blank, the grant type is not set on the
		// entity.
		if(StrUtil.isNotBlank(grantTypeIsOpen) && "1".equals(grantTypeIsOpen)){
			d.setGranttype(CommonConstant.DORM_NORMAL_GRANTTYPE);
		}

		// Each call inserts, so calling twice for the same person and dorm code attempts a second
		// row.
		save(d);
	}

	@DS("poistorea")
	public void saveOrUpdateItoryAndOutId(String outId, String dormCode, String ioType) {
		String dormType = SysCache.getParamByKey("DORM_ITORY_TYPE_A");
		String ecode = SysCache.getParamByKey("DORM_ITORY_ECODE_A");
		//查询是否存在这个人
		DormItoryAndOutId d = baseMapper.getMdormItoryAndOutId(outId,dormCode,ioType);
		if(d == null){
			d = new DormItoryAndOutId();
		}
		d.setEcode(ecode);
		d.setOutid(outId);
		d.setDormcode(dormCode);
		d.setDormtype(Integer.valueOf(dormType));
		d.setIotype(Integer.valueOf(ioType));
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String startTime=sdf.format(new Date());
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
		if(StrUtil.isNotBlank(grantTypeIsOpen) && "1".equals(grantTypeIsOpen)){
			d.setGranttype(CommonConstant.DORM_NORMAL_GRANTTYPE);
		}
		// Only an entity returned by the lookup carries an id, so that row is rewritten by
		// updateById. A freshly built entity is inserted instead.
		if(d.getId() != null) {
			this.updateById(d);
		}else {
			save(d);
		}
	}

	/**
	 * 保存离校记录到智慧宿舍
	 * @param outId
	 * @param dormCode
	 * @param ioType
	 * @param startTime
	 * @param endTime
	 */
	@Override
	@DS("poistorea")
	public void saveItoryAndOutIdWithTimeRange(String outId, String dormCode, String ioType, String startTime, String endTime) {
		String dormType = SysCache.getParamByKey("DORM_ITORY_TYPE_A");
		String ecode = SysCache.getParamByKey("DORM_ITORY_ECODE_A");
		DormItoryAndOutId d = new DormItoryAndOutId();
		d.setEcode(ecode);
		d.setOutid(outId);
		d.setDormcode(dormCode);
		d.setDormtype(Integer.valueOf(dormType));
		d.setIotype(Integer.valueOf(ioType));
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String updateDt=sdf.format(new Date());
		try {
			// The caller's start and end must match yyyy-MM-dd HH:mm:ss. Otherwise the save is
			// aborted with UnsupportedOperationException.
			d.setStarttime(sdf.parse(startTime));
			d.setEndtime(sdf.parse(endTime));
			d.setUpdatedt(sdf.parse(updateDt));
		} catch (ParseException e) {
			throw new UnsupportedOperationException("错误的时间格式");
		}
		d.setUpdateflag(CommonConstant.UPDATE_FLAG);
		String grantTypeIsOpen = SysCache.getParamByKey("DORM_INOUT_GRANTTYPE_ISOPEN");
		if(StrUtil.isNotBlank(grantTypeIsOpen) && "1".equals(grantTypeIsOpen)){
			// This variant tags the row with the holiday grant type, not the normal one.
			d.setGranttype(CommonConstant.DORM_HOLIDAY_GRANTTYPE);
		}

		save(d);
	}

	/**
	 * 保存
	 * @param outId
	 * @param dormCode
	 * @param ioType
	 * @param startTime
	 * @param endTime
	 * @param granttype
	 */
	@Override
	public void saveItoryAndOutIdNew(String outId, String dormCode, String ioType, String startTime, String endTime, Integer granttype) {
		String dormType = SysCache.getParamByKey("DORM_ITORY_TYPE_A");
		String ecode = SysCache.getParamByKey("DORM_ITORY_ECODE_A");
		DormItoryAndOutId d = new DormItoryAndOutId();
		d.setEcode(ecode);
		d.setOutid(outId);
		d.setDormcode(dormCode);
		d.setDormtype(Integer.valueOf(dormType));
		d.setIotype(Integer.valueOf(ioType));
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date now = new Date();
		String updatedt=sdf.format(now);
		// A blank start defaults to now and a blank end to 2099-12-31 23:59:59. So passing ("",
		// "") gives the same times as saveItoryAndOutId.
		if(StringUtil.isBlank(startTime)){
			startTime=sdf.format(now);
		}
		if(StringUtil.isBlank(endTime)){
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
		if(StrUtil.isNotBlank(grantTypeIsOpen) && "1".equals(grantTypeIsOpen)){
			// The caller's granttype is stored only when the switch is "1".
			d.setGranttype(granttype);
		}

		save(d);
	}

	/**
	 * 更新整栋楼的人
	 * @param id
	 */
	@Override
	@DS("poistorea")
	public R updateCustDept(String id) {
		// The mapper call returns nothing to check, so success is always reported. An exception
		// from the mapper propagates instead.
		baseMapper.updateCustDept(id);
		return R.status(true);
	}

	/**
	 * 更新人员
	 * @param id
	 */
	@Override
	@DS("poistorea")
	public R updateCustUser(String id) {
		baseMapper.updateCustUser(id);
		return R.status(true);
	}

	/**
	 * 批量更新整栋楼的人
	 * @param ids
	 */
	@Override
	@DS("poistorea")
	public R updateCustDeptList(List<String> ids) {
		// Runs one update per id, in list order. An empty list does nothing and still reports
		// success.
		ids.stream().forEach(id -> baseMapper.updateCustDept(id));
		return R.status(true);
	}

	/**
	 * 批量更新人员
	 * @param ids
	 */
	@Override
	@DS("poistorea")
	public R updateCustUserList(List<String> ids) {
		ids.stream().forEach(id -> baseMapper.updateCustUser(id));
		return R.status(true);
	}

	@Override
	@DS("poistorea")
	public IPage<DormItoryAndOutIdVO> selectDormItoryAndOutIdPage(IPage<DormItoryAndOutIdVO> page, DormItoryAndOutIdVO dormItoryAndOutId) {

		// Wraps the keyword in SQL LIKE wildcards, so "101" becomes "%101%". This changes the
		// caller's VO.
		if(StrUtil.isNotBlank(dormItoryAndOutId.getQueryKey())) {
			dormItoryAndOutId.setQueryKey("%" + dormItoryAndOutId.getQueryKey() + "%");
		}

		List<DormItoryAndOutIdVO> list = baseMapper.dormItoryAndOutId(page, dormItoryAndOutId);
		list.stream().forEach(vo -> {
			// Long.valueOf requires dormcode to be numeric, and the dorm type tells the bed client
			// which level that code names. Each row makes two remote calls, so a page of 20 rows
			// makes 40 calls.
			R r = bedClient.getResourcesName(Long.valueOf(vo.getDormcode()), vo.getDormtype().intValue());
			if(r.isSuccess()) {
				vo.setTypeName(String.valueOf(r.getData()));
			}

			R<StudentDTO> stuR = dormStayFeign.getStudentByNo(vo.getOutid());
			// A failed or empty student lookup leaves studentName unset and keeps the row.
			if(stuR.isSuccess() && stuR.getData() != null){
				StudentDTO stu = stuR.getData();
				vo.setStudentName(stu.getStudentName());
			}
		});

		return page.setRecords(list);

	}

	@Override
	@DS("poistorea")
	public IPage<DormItoryRecordVO> recordPage(IPage<DormItoryRecordVO> page, DormItoryRecordVO dormItoryRecord) {

		List<DormItoryRecordVO> list = new ArrayList<>();
		// A student filter is first expanded remotely into a list of matching student numbers. If
		// that gives no numbers, an empty page is returned without querying records.
		if(StrUtil.isNotBlank(dormItoryRecord.getStudentNo())){

			R<List<String>> stuNoR = dormStayFeign.queryStuNoList(dormItoryRecord.getStudentNo());
			log.info("stuNoR--------------->" + stuNoR.getData());
			if(stuNoR.isSuccess() && stuNoR.getData() != null){
				List<String> stuNoList = stuNoR.getData();
				dormItoryRecord.setStuList(stuNoList);
			}
			log.info("getStuList--------------->" + dormItoryRecord.getStuList());
			if(dormItoryRecord.getStuList() == null || dormItoryRecord.getStuList().size() <= 0){
				return page.setRecords(list);
			}
		}
		// The mapper is called with the page, so MyBatis-Plus pagination applies. The result list
		// is then attached to that same page.
		list = baseMapper.record(page,dormItoryRecord);
		list.stream().forEach(vo -> {
			log.info("studentNo--------------->" + vo.getStudentNo());
			if(vo.getStudentNo() != null && StringUtil.isNotBlank(vo.getStudentNo())) {

				// Fills the department, major, class, name and sex of each record's student from a
				// remote lookup. A failed lookup leaves those fields empty.
				R<StudentDTO> r = dormStayFeign.getStudentByNo(vo.getStudentNo());
				if(r.isSuccess() && r.getData() != null){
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
	@DS("poistorea")
	public List<DormItoryRecordVO> recordByTemplate(List<String> stuNos) {
		List<DormItoryRecordVO> list = new ArrayList<>();
		// Null or empty input returns an empty list without running a query.
		if(stuNos == null || stuNos.isEmpty()) {
			return list;
		}
		DormItoryRecordVO dormItoryRecord = new DormItoryRecordVO();
		//查今天的
		dormItoryRecord.setStuList(stuNos);
		Date date = new Date();
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The bounds cover today from 00:00:00 to 23:59:59 in the server's default time zone.
		DateTime begin = DateUtil.beginOfDay(date);
		DateTime end = DateUtil.endOfDay(date);
		dormItoryRecord.setStartTime(sdf.format(begin));
		dormItoryRecord.setEndTime(sdf.format(end));
		list = baseMapper.recordByStuNo(dormItoryRecord);

		return list;
	}

	@Override
	@DS("poistorea")
	public void saveSxdlItoryAndOutId(String outId,String ioType, String bedId) {
		Map<String,String> bedMap = baseMapper.queryRoom(bedId);
		String bedName = bedMap.get("BED_NAME");
		String roomId = bedMap.get("ROOM_ID");
		// ioType is inverted: "0" becomes "1" and "1" becomes "0". Any other value passes through
		// unchanged.
		if("0".equals(ioType)){
			ioType = "1";
		}else if("1".equals(ioType)){
			ioType = "0";
		}
		saveRoomUser(bedName,"0",roomId,outId,ioType);
	}

	@Override
	public void updateItoryRecord(String id) {
		baseMapper.updateItoryRecord(id);
	}

	public void saveRoomUser(String bedName,String roomChief,String roomId,String studentNo,String ioType){
		baseMapper.saveRoomUser(bedName,roomChief,roomId,studentNo,ioType);
	}


	@Override
	@DS("poistorea")
	public R createItoryAndOutIdAuto() {
		// The cursor from the previous successful run. On the first run it is null and becomes "",
		// and it is then passed as the time to each building's query.
		String lastSyncTime = ParamCache.getValue("createItoryAndOutIdAutoA");
		if(lastSyncTime == null){
			lastSyncTime = "";
		}
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Taken before any remote call, so changes made while this run is working are picked up
		// next time rather than skipped.
		String syncStartTime =sdf.format(new Date());
		// A one-element array, because a lambda can only capture effectively final locals. It is
		// set when any building's query fails.
		boolean[] failed = {false};
		R<List<AreasVO>> buildingR = areasClient.getDormBuildingByUpdateTime("","");
		int itoryType = Integer.parseInt(SysCache.getParamByKey("DORM_ITORY_TYPE_A"));
		if(buildingR.isSuccess()) {
			List<AreasVO> buildingList = buildingR.getData();
			String finalTime = lastSyncTime;
			String limit = SysCache.getParamByKey("CREATE_DORMITORY_LIMIT_A");
			buildingList.stream().forEach(build -> {
				//只处理参数中限定的楼栋
				if(StrUtil.isNotBlank(limit) && Arrays.asList(limit.split("\\W+")).contains(String.valueOf(build.getId()))) {
					R r1 = dormStayFeign.queryStudentBedByBuildingAndTime(build.getId(), finalTime);
					if (r1.isSuccess()) {
						List<Map<String, String>> list = (List) r1.getData();
						list.stream().forEach(map -> {
							String dormCode = "";
							String outId = map.get("STUDENT_NO");
							if (itoryType == 3) {
								dormCode = String.valueOf(build.getId());
							} else if (itoryType == 4) {
								dormCode = valueOrEmpty(map.get("UNIT_ID"));
							} else if (itoryType == 5) {
								dormCode = valueOrEmpty(map.get("FLOOR_ID"));
							} else if (itoryType == 6) {
								dormCode = valueOrEmpty(map.get("ROOM_ID"));
							}
							if (StringUtil.isNotBlank(outId) && StringUtil.isNotBlank(dormCode)) {
								// Upserts rather than inserts, because this mode does not clear
								// the table.
								saveOrUpdateItoryAndOutId(outId, dormCode, "1");
							}

						});

					} else {
						failed[0] = true;
					}
				}
			});
		}
		// On any failure the cursor is not advanced, so the next run repeats from the same time.
		// Rows from buildings that succeeded are already written.
		if(!buildingR.isSuccess() || failed[0]) {
			return R.fail("同步失败");
		}
		// Records the moment this run started, so the next run starts from there.
		Param param = new Param();
		param.setParamKey("createItoryAndOutIdAutoA");
		param.setParamValue(syncStartTime);
		sysClient.saveOrUpdateParam(param);
		return R.success("同步完成");
	}
}
