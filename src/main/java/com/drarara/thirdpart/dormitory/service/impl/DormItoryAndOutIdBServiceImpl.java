/*
 * Keeps a table of access-grant rows, each linking a student number to a dormitory area code, in
 * step with bed-assignment data fetched from remote building and stay services. A full rebuild
 * clears the table and refills it from every building, while an incremental run only reads beds
 * changed since the time stored in a system parameter and saves that parameter again after a run
 * without failures. The row builders share the same settings: the area type, vendor code and
 * grant-type switch are read from the system cache, and the end time is a fixed far-future value.
 * Physical card serials returned by a model query are byte-reversed into decimal card numbers and
 * written back per student. Query methods add names from remote services to the paged mapper
 * results, and the remaining methods pass ids straight to mapper updates.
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
import com.drarara.basedata.feign.ICommonModelClient;
import com.drarara.basedata.vo.AreasVO;
import com.drarara.thirdpart.constant.CommonConstant;
import com.drarara.thirdpart.dormitory.entity.DormItoryAndOutId;
import com.drarara.thirdpart.dormitory.feign.DormStayFeign;
import com.drarara.thirdpart.dormitory.mapper.DormItoryAndOutIdMapper;
import com.drarara.thirdpart.dormitory.service.IDormItoryAndOutIdBService;
import com.drarara.thirdpart.dormitory.vo.DormItoryAndOutIdVO;
import com.drarara.thirdpart.dormitory.vo.DormItoryRecordVO;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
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

/**
 * The class-level data source annotation also covers the methods that carry no annotation of their
 * own, so every mapper call here goes to the same data source.
 */
@Service
@DS("poistoreb")
public class DormItoryAndOutIdBServiceImpl extends ServiceImpl<DormItoryAndOutIdMapper, DormItoryAndOutId> implements IDormItoryAndOutIdBService {
	private static final Logger log = LoggerFactory.getLogger(DormItoryAndOutIdBServiceImpl.class);

	@Autowired
	private IAreasClient areasClient;
	@Autowired
	private IBedClient bedClient;
	@Autowired
	private DormStayFeign dormStayFeign;
	@Autowired
	private ISysClient sysClient;
	@Autowired
	private ICommonModelClient commonModelClient;

	@Override
	@DS("poistoreb")
	public R createItoryAndOutId() {
		// The table is only cleared after the building list and every building's bed data have
		// been fetched, so a failed remote call leaves the existing rows in place.
		R<List<AreasVO>> buildingR = areasClient.getAllDormBuilding("");
		// This is parsed before the building result is checked, so a blank or non-numeric
		// parameter throws NumberFormatException even when the building call succeeded.
		int itoryType = Integer.parseInt(SysCache.getParamByKey("DORM_ITORY_TYPE_B"));
		if (!buildingR.isSuccess()) {
			return R.fail("获取宿舍楼栋失败");
		}
		List<AreasVO> buildingList = buildingR.getData();
		List<R> bedRList = new ArrayList<>();
		for (AreasVO build : buildingList) {
			// The results are kept in building order, so index i of bedRList always belongs to
			// index i of buildingList in the second loop.
			R r = dormStayFeign.queryStudentBedByBuilding(build.getId());
			if (!r.isSuccess()) {
				return R.fail("获取楼栋住宿信息失败");
			}
			bedRList.add(r);
		}
		baseMapper.realDel();
		for (int i = 0; i < buildingList.size(); i++) {
			AreasVO build = buildingList.get(i);
			// Each map is one student's bed, and the configured type picks which field becomes the
			// area code: 3 uses the building id, 4 the unit, 5 the floor and 6 the room. Any other
			// type leaves dormCode empty, so no row is saved.
			List<Map<String, String>> list = (List<Map<String, String>>) bedRList.get(i).getData();
			list.stream().forEach(map -> {
				String dormCode = "";
				String outId = map.get("STUDENT_NO");
				if (itoryType == 3) {
					dormCode = String.valueOf(build.getId());
				} else if (itoryType == 4) {
					dormCode = map.get("UNIT_ID");
				} else if (itoryType == 5) {
					dormCode = map.get("FLOOR_ID");
				} else if (itoryType == 6) {
					dormCode = map.get("ROOM_ID");
				}
				if(StringUtil.isNotBlank(outId) && StringUtil.isNotBlank(dormCode)) {
					// Every rebuilt row is saved with in/out type "1".
					this.saveItoryAndOutId(outId,dormCode,"1");
				}
			});
		}
		return R.success("同步完成");
	}

	@Override
	@DS("poistoreb")
	public void saveItoryAndOutId(String outId, String dormCode, String ioType) {
		String dormType = SysCache.getParamByKey("DORM_ITORY_TYPE_B");
		String ecode = SysCache.getParamByKey("DORM_ITORY_ECODE_B");
		DormItoryAndOutId d = new DormItoryAndOutId();
		d.setEcode(ecode);
		d.setOutid(outId);
		d.setDormcode(dormCode);
		d.setDormtype(Integer.valueOf(dormType));
		d.setIotype(Integer.valueOf(ioType));
		// Formatting the current time to whole seconds and parsing it back drops the milliseconds,
		// so the start and update times are stored at second precision.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String startTime = sdf.format(new Date());
		// Each row built here stays valid until this fixed far-future end time.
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
		// The grant type is set only when the switch parameter is exactly "1"; otherwise the field
		// is left as the entity default.
		if (StrUtil.isNotBlank(grantTypeIsOpen) && "1".equals(grantTypeIsOpen)) {
			d.setGranttype(CommonConstant.DORM_NORMAL_GRANTTYPE);
		}
		save(d);
	}

	@DS("poistoreb")
	public void saveOrUpdateItoryAndOutId(String outId, String dormCode, String ioType) {
		String dormType = SysCache.getParamByKey("DORM_ITORY_TYPE_B");
		String ecode = SysCache.getParamByKey("DORM_ITORY_ECODE_B");
		// The existing row is found by the same three keys that are written below, so a repeat
		// call with equal arguments refreshes that row's times instead of adding a duplicate.
		DormItoryAndOutId d = baseMapper.getMdormItoryAndOutId(outId, dormCode, ioType);
		if (d == null) {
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
		// A row loaded by the mapper has an id and is updated; a new entity has none and is
		// inserted.
		if (d.getId() != null) {
			updateById(d);
		} else {
			save(d);
		}
	}

	@DS("poistoreb")
	public void saveOrUpdateItoryAndOutIdSxsf(String outId, String dormCode, String ioType, String buildingCode) {
		SysCache.getParamByKey("DORM_ITORY_TYPE_B");
		String ecode = SysCache.getParamByKey("DORM_ITORY_ECODE_B");
		DormItoryAndOutId d = baseMapper.getMdormItoryAndOutId(outId, dormCode, ioType);
		if (d == null) {
			d = new DormItoryAndOutId();
		}
		d.setEcode(ecode);
		d.setOutid(outId);
		d.setDormcode(dormCode);
		// The area type is fixed at 5 here, whatever the configured type parameter says.
		d.setDormtype(5);
		d.setIotype(Integer.valueOf(ioType));
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date now = new Date();
		String updatedt = sdf.format(now);
		// Start and update times come from the same instant, so a new row gets equal values for
		// both.
		String startTime = sdf.format(now);
		String endTime = "2099-12-31 23:59:59";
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
			d.setGranttype(CommonConstant.DORM_NORMAL_GRANTTYPE);
		}
		if (d.getId() != null) {
			updateById(d);
			// The building code is written by a separate mapper call after the entity update,
			// matched on the same three keys.
			baseMapper.updateBuilingCode(outId, dormCode, ioType, buildingCode);
		} else {
			// New rows go through the mapper's own insert, which takes the building code and
			// string times directly.
			baseMapper.insertDormItoryAndOutId(
				ecode,
				outId,
				buildingCode,
				dormCode,
				5,
				Integer.valueOf(ioType),
				startTime,
				endTime,
				updatedt,
				CommonConstant.UPDATE_FLAG
			);
		}
	}

	@Override
	@DS("poistoreb")
	public void saveItoryAndOutIdWithTimeRange(String outId, String dormCode, String ioType, String startTime, String endTime) {
		String dormType = SysCache.getParamByKey("DORM_ITORY_TYPE_B");
		String ecode = SysCache.getParamByKey("DORM_ITORY_ECODE_B");
		DormItoryAndOutId d = new DormItoryAndOutId();
		d.setEcode(ecode);
		d.setOutid(outId);
		d.setDormcode(dormCode);
		d.setDormtype(Integer.valueOf(dormType));
		d.setIotype(Integer.valueOf(ioType));
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String now = sdf.format(new Date());
		try {
			// The caller's times must be in yyyy-MM-dd HH:mm:ss form; a parse failure is turned
			// into UnsupportedOperationException.
			d.setStarttime(sdf.parse(startTime));
			d.setEndtime(sdf.parse(endTime));
			d.setUpdatedt(sdf.parse(now));
		} catch (ParseException e) {
			throw new UnsupportedOperationException("错误的时间格式");
		}
		d.setUpdateflag(CommonConstant.UPDATE_FLAG);
		String grantTypeIsOpen = SysCache.getParamByKey("DORM_INOUT_GRANTTYPE_ISOPEN");
		if (StrUtil.isNotBlank(grantTypeIsOpen) && "1".equals(grantTypeIsOpen)) {
			// Rows with a caller-given time range get the holiday grant type, while the other
			// builders use the normal one.
			d.setGranttype(CommonConstant.DORM_HOLIDAY_GRANTTYPE);
		}
		save(d);
	}

	@Override
	public void saveItoryAndOutIdNew(String outId, String buildingCode, String dormCode, String ioType, String startTime, String endTime, Integer granttype) {
		SysCache.getParamByKey("DORM_ITORY_TYPE_B");
		//门禁厂商代码
		String ecode = SysCache.getParamByKey("DORM_ITORY_ECODE_B");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date now = new Date();
		String updatedt = sdf.format(now);
		// Blank bounds fall back to now and the fixed far-future end, matching the other builders.
		if (StringUtil.isBlank(startTime)) {
			startTime = sdf.format(now);
		}
		if (StringUtil.isBlank(endTime)) {
			endTime = "2099-12-31 23:59:59";
		}
		// The row is always inserted, with area type 5, without looking for an existing one, so
		// calling again with the same arguments adds another row.
		baseMapper.insertDormItoryAndOutId(
			ecode, outId, buildingCode, dormCode, 5,
			Integer.valueOf(ioType), startTime, endTime, updatedt, CommonConstant.UPDATE_FLAG);

		//查询物理卡信息并更新
		Map<String, String> paramsMap = new HashMap<>();
		paramsMap.put("studentNo", outId);
		// Card rows are looked up by the student number just saved, but each update below is keyed
		// by the row's own SERIAL_NO.
		List<Map<String, Object>> cardNoList = (List<Map<String, Object>>) commonModelClient.getModelJson("dorm_udc_cardsnr", paramsMap).getData();
		log.info("获取到物理卡信息数量：" + (cardNoList == null ? 0 : cardNoList.size()));
		if (cardNoList != null && cardNoList.size() > 0) {
			for (Map<String, Object> cardNoMap : cardNoList) {
				String studentNo = "";
				String cardSnr = "";
				if (cardNoMap.get("SERIAL_NO") != null && !"".equals(cardNoMap.get("SERIAL_NO"))) {
					studentNo = cardNoMap.get("SERIAL_NO").toString();
				}
				if (cardNoMap.get("CARD_SNR") != null && !"".equals(cardNoMap.get("CARD_SNR"))) {
					cardSnr = cardNoMap.get("CARD_SNR").toString();
				}
				// A missing CARD_SNR stays empty, which the converter turns into 0, so the
				// condition below skips that row.
				long sn = reverseHexToDecimal(cardSnr);
				log.info("saveItoryAndOutIdNew outId：{}；学号：{}；物理卡信息转换完成：{}", outId, studentNo, sn);
				//更新物理卡信息
				if (StrUtil.isNotBlank(studentNo) && 0L != sn) {
					log.info("saveItoryAndOutIdNew outId：{}；学号：{}；卡号：{}", outId, studentNo, sn);
					baseMapper.updateCardNoByOutId(studentNo, String.valueOf(sn));
				} else {
					log.info("saveItoryAndOutIdNew 获取到物理卡信息数量数据异常：{}", cardNoMap);
				}
			}
		}
	}

	/**
	 * Standalone entry point that only logs the conversion of a sample serial.
	 */
	public static void main(String[] args) {
		String snStr = "7B43B78A";
		long sn = reverseHexToDecimal(snStr);
		log.info("转十进制：{}", sn);
	}

	/**
	 * 按字节倒序十六进制串后转为十进制
	 */
	private static long reverseHexToDecimal(String hex) {
		// An empty string returns 0, which callers read as no card number; a null argument would
		// throw, so callers pass "" instead.
		if (hex.isEmpty()) {
			return 0;
		}
		// Odd-length input can't be split into whole bytes, so it is logged and also returns 0.
		if (hex.length() % 2 != 0) {
			log.info("十六进制字符串长度必须是偶数:{}", hex);
			return 0;
		}
		StringBuilder reversedHex = new StringBuilder();
		// The string is walked from its last byte pair back to its first, for example "A1B2"
		// becomes "B2A1".
		for (int i = hex.length() - 2; i >= 0; i -= 2) {
			reversedHex.append(hex, i, i + 2);
		}
		log.info("反转前：{}", hex);
		log.info("反转后：{}", reversedHex.toString());
		// Continuing the example, "B2A1" in base 16 is 11*4096 + 2*256 + 10*16 + 1 = 45729.
		// Non-hex characters, or a value above Long.MAX_VALUE, make parseLong throw
		// NumberFormatException.
		return Long.parseLong(reversedHex.toString(), 16);
	}

	@Override
	@DS("poistoreb")
	public R updateCustDept(String id) {
		// The returned status is always true; nothing here checks how many rows the mapper
		// changed.
		baseMapper.updateCustDept(id);
		return R.status(true);
	}

	@Override
	@DS("poistoreb")
	public R updateCustUser(String id) {
		baseMapper.updateCustUser(id);
		return R.status(true);
	}

	@Override
	@DS("poistoreb")
	public R updateCustDeptList(List<String> ids) {
		// Ids are updated one at a time in list order, with no batching, and the result is success
		// whatever each update did.
		ids.stream().forEach(id -> {
			baseMapper.updateCustDept(id);
		});
		return R.status(true);
	}

	@Override
	@DS("poistoreb")
	public R updateCustUserList(List<String> ids) {
		ids.stream().forEach(id -> {
			baseMapper.updateCustUser(id);
		});
		return R.status(true);
	}

	@Override
	@DS("poistoreb")
	public IPage<DormItoryAndOutIdVO> selectDormItoryAndOutIdPage(IPage<DormItoryAndOutIdVO> page, DormItoryAndOutIdVO dormItoryAndOutId) {
		// The query key is wrapped in percent wildcards in place, so the caller's VO is changed as
		// well.
		if (StrUtil.isNotBlank(dormItoryAndOutId.getQueryKey())) {
			dormItoryAndOutId.setQueryKey("%" + dormItoryAndOutId.getQueryKey() + "%");
		}

		List<DormItoryAndOutIdVO> list = baseMapper.dormItoryAndOutId(page, dormItoryAndOutId);
		list.stream().forEach(vo -> {
			// The dormcode must be numeric or Long.valueOf throws. A failed lookup leaves typeName
			// unset rather than failing the page.
			R r = bedClient.getResourcesName(Long.valueOf(vo.getDormcode()), Integer.valueOf(vo.getDormtype()));
			if (r.isSuccess()) {
				vo.setTypeName(String.valueOf(r.getData()));
			}

			// Each record costs two remote calls, one for the area name and one for the student
			// name; a missing student leaves the name empty.
			R<StudentDTO> stuR = dormStayFeign.getStudentByNo(vo.getOutid());
			if (stuR.isSuccess() && stuR.getData() != null) {
				StudentDTO stu = stuR.getData();
				vo.setStudentName(stu.getStudentName());
			}
		});
		return page.setRecords(list);
	}

	@Override
	@DS("poistoreb")
	public IPage<DormItoryRecordVO> recordPage(IPage<DormItoryRecordVO> page, DormItoryRecordVO dormItoryRecord) {
		List<DormItoryRecordVO> list = new ArrayList<>();
		if (StrUtil.isNotBlank(dormItoryRecord.getStudentNo())) {
			// A student-number filter is first expanded by the stay service into a list of
			// matching numbers, which the mapper query then uses.
			R<List<String>> stuNoR = dormStayFeign.queryStuNoList(dormItoryRecord.getStudentNo());
			log.info("stuNoR--------------->" + stuNoR.getData());
			if (stuNoR.isSuccess() && stuNoR.getData() != null) {
				List<String> stuNoList = stuNoR.getData();
				dormItoryRecord.setStuList(stuNoList);
			}

			log.info("getStuList--------------->" + dormItoryRecord.getStuList());

			//如果stuNoList为空
			if (dormItoryRecord.getStuList() == null || dormItoryRecord.getStuList().size() <= 0) {
				return page.setRecords(list);
			}
		}

		list = baseMapper.record(page, dormItoryRecord);
		list.stream().forEach(vo -> {
			log.info("studentNo--------------->" + vo.getStudentNo());
			// Records without a student number are returned without department, major, class, name
			// or sex.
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
	@DS("poistoreb")
	public List<DormItoryRecordVO> recordByTemplate(List<String> stuNos) {
		List<DormItoryRecordVO> list = new ArrayList<>();
		// A null or empty list returns an empty list without querying.
		if (stuNos == null || stuNos.isEmpty()) {
			return list;
		}

		DormItoryRecordVO dormItoryRecord = new DormItoryRecordVO();
		dormItoryRecord.setStuList(stuNos);

		//当天起止时间
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The window runs from the start to the end of the current day, formatted to whole
		// seconds, so only today's records are returned.
		DateTime begin = DateUtil.beginOfDay(date);
		DateTime end = DateUtil.endOfDay(date);
		dormItoryRecord.setStartTime(sdf.format(begin));
		dormItoryRecord.setEndTime(sdf.format(end));

		list = baseMapper.recordByStuNo(dormItoryRecord);

		return list;
	}

	/**
	 * 按床位同步学生的出入授权关系
	 *
	 * @param outId  学号
	 * @param ioType 出入类型
	 * @param bedId  床位id
	 */
	@Override
	@DS("poistoreb")
	public void saveSxdlItoryAndOutId(String outId, String ioType, String bedId) {
		// The bed id is resolved to its bed name and room id before the room-user row is written.
		Map<String, String> bedMap = baseMapper.queryRoom(bedId);
		String bedName = bedMap.get("BED_NAME");
		String roomId = bedMap.get("ROOM_ID");
		//写入ROOM_USER表时出入类型取反
		if ("0".equals(ioType)) {
			ioType = "1";
		} else if ("1".equals(ioType)) {
			ioType = "0";
		}
		// Every student added this way is written with room-chief flag "0".
		this.saveRoomUser(bedName, "0", roomId, outId, ioType);
	}

	@Override
	public void updateItoryRecord(String id) {
		baseMapper.updateItoryRecord(id);
	}

	public void saveRoomUser(String bedName, String roomChief, String roomId, String studentNo, String ioType) {
		baseMapper.saveRoomUser(bedName, roomChief, roomId, studentNo, ioType);
	}

	@Override
	@DS("poistoreb")
	public R createItoryAndOutIdAuto() {
		// A missing parameter becomes an empty string, which is passed to the bed query as the
		// change time and also skips the card-only pass below.
		String lastSyncTime = ParamCache.getValue("createItoryAndOutIdAutoB");
		if (lastSyncTime == null) {
			lastSyncTime = "";
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The run's start time is taken before any remote call, so changes made during the run
		// fall after it and are picked up by the next run.
		String syncStartTime = sdf.format(new Date());
		// A one-element array is used because the lambdas below can't assign to a local variable,
		// but can set an array element.
		boolean[] failed = {false};
		R<List<AreasVO>> buildingR = areasClient.getDormBuildingByUpdateTime("", "");
		int itoryType = Integer.parseInt(SysCache.getParamByKey("DORM_ITORY_TYPE_B"));
		if (buildingR.isSuccess()) {
			List<AreasVO> buildingList = buildingR.getData();
			String finalTime = lastSyncTime;
			String limit = SysCache.getParamByKey("CREATE_DORMITORY_LIMIT_B");
			// The limit is split on any run of characters that are not letters or digits, for
			// example "12, 34;56" gives ["12","34","56"].
			List<String> limitIds = StrUtil.isNotBlank(limit) ? Arrays.asList(limit.trim().split("[^0-9A-Za-z]+")) : new ArrayList<>();
			buildingList.stream().forEach(build -> {
				// The building id must equal one of the ids listed in the parameter. A blank
				// parameter skips every building.
				if (StrUtil.isNotBlank(limit) && limitIds.contains(String.valueOf(build.getId()))) {
					R r1 = dormStayFeign.queryStudentBedByBuildingAndTime(build.getId(), finalTime);
					// A failed bed lookup marks the run as failed but does not stop the other
					// buildings, unlike the full rebuild, which aborts.
					if (r1.isSuccess()) {
						List<Map<String, String>> list = (List<Map<String, String>>) r1.getData();
						list.stream().forEach(map -> {
							String dormCode = "";
							String buildingCode = "";
							String outId = map.get("STUDENT_NO");
							if (itoryType == 3) {
								dormCode = String.valueOf(build.getId());
							} else if (itoryType == 4) {
								dormCode = map.get("UNIT_ID");
							} else if (itoryType == 5) {
								dormCode = map.get("FLOOR_ID");
							} else if (itoryType == 6) {
								dormCode = map.get("ROOM_CODE");
								buildingCode = map.get("BUILDING_CODE");
							}
							// Only type 6 fills buildingCode, so with any other configured type
							// every student goes to the empty-value branch and nothing is saved.
							if (StringUtil.isNotBlank(outId) && StringUtil.isNotBlank(dormCode) && StringUtil.isNotBlank(buildingCode)) {
								log.info("===学号：" + outId + "，区域：" + dormCode + "===");
								this.saveOrUpdateItoryAndOutIdSxsf(outId, dormCode, "1", buildingCode);

								//查询物理卡信息并更新
								Map<String, String> cardQuery = new HashMap<>();
								cardQuery.put("studentNo", outId);
								// After each saved student, that student's card rows are converted
								// and written back as in saveItoryAndOutIdNew, with the update
								// keyed by SERIAL_NO.
								List<Map<String, Object>> cardNoList = (List<Map<String, Object>>) commonModelClient.getModelJson("dorm_udc_cardsnr", cardQuery).getData();
								log.info("获取到物理卡信息数量：" + (cardNoList == null ? 0 : cardNoList.size()));
								if (cardNoList != null && cardNoList.size() > 0) {
									for (Map<String, Object> cardNoMap : cardNoList) {
										String studentNo = "";
										String cardSnr = "";
										if (cardNoMap.get("SERIAL_NO") != null && !"".equals(cardNoMap.get("SERIAL_NO"))) {
											studentNo = cardNoMap.get("SERIAL_NO").toString();
										}
										if (cardNoMap.get("CARD_SNR") != null && !"".equals(cardNoMap.get("CARD_SNR"))) {
											cardSnr = cardNoMap.get("CARD_SNR").toString();
										}
										long sn = reverseHexToDecimal(cardSnr);
										log.info("createItoryAndOutIdAuto outId：{}；学号：{}；物理卡信息转换完成：{}", outId, studentNo, sn);
										//更新物理卡信息
										if (StrUtil.isNotBlank(studentNo) && 0L != sn) {
											log.info("createItoryAndOutIdAuto outId：{}；学号：{}；卡号：{}", outId, studentNo, sn);
											baseMapper.updateCardNoByOutId(studentNo, String.valueOf(sn));
										}
									}
								}
							} else {
								log.info("===学号或区域为空===");
							}
						});

					} else {
						failed[0] = true;
						log.info("===获取楼栋住宿信息失败===");
					}
				} else {
					log.info("===同步楼栋限制：" + build.getId() + "===");
				}
			});
		} else {
			log.info("===获取宿舍楼栋失败===");
		}
		// A second card pass runs only when a previous sync time exists, and fetches card rows by
		// that time rather than by student.
		if (StrUtil.isNotBlank(lastSyncTime)) {
			log.info("===更新物理卡信息===");
			Map<String, String> paramsMap = new HashMap<>();
			paramsMap.put("updateTime", lastSyncTime);
			// A null data list from the model query is treated as no rows.
			List<Map<String, Object>> cardNoUpdateList = (List<Map<String, Object>>) commonModelClient.getModelJson("dorm_udc_cardsnr", paramsMap).getData();
			log.info("更新物理卡信息数量：" + (cardNoUpdateList == null ? 0 : cardNoUpdateList.size()));
			if (cardNoUpdateList != null && cardNoUpdateList.size() > 0) {
				for (Map<String, Object> cardNoMap : cardNoUpdateList) {
					String studentNo = "";
					String cardSnr = "";
					if (cardNoMap.get("SERIAL_NO") != null && !"".equals(cardNoMap.get("SERIAL_NO"))) {
						studentNo = cardNoMap.get("SERIAL_NO").toString();
					}
					if (cardNoMap.get("CARD_SNR") != null && !"".equals(cardNoMap.get("CARD_SNR"))) {
						cardSnr = cardNoMap.get("CARD_SNR").toString();
					}
					long sn = reverseHexToDecimal(cardSnr);
					log.info("学号：{}；物理卡信息转换完成：{}", studentNo, sn);
					//更新物理卡信息
					if (StrUtil.isNotBlank(studentNo) && 0L != sn) {
						log.info("学号：{}；物理卡信息转换完成：{}", studentNo, sn);
						baseMapper.updateCardNoByOutId(studentNo, String.valueOf(sn));
					}
				}
			}
		} else {
			log.info("===更新时间为空===");
		}

		// The run time, taken when the run started, is saved only when the building and bed lookups
		// succeeded, so the next incremental run starts from that moment.
		if (buildingR.isSuccess() && !failed[0]) {

			Param param = new Param();
			param.setParamKey("createItoryAndOutIdAutoB");
			param.setParamValue(syncStartTime);
			sysClient.saveOrUpdateParam(param);
		}
		return R.success("同步完成");

	}

}
