/*
 * Builds dormitory-table rows from area, floor and room data fetched through IAreasClient,
 * skipping ids already stored, and serves paging and a bulk delete through DormItoryMapper.
 * createDormItory copies every record, while createDormItoryAuto copies only the records returned
 * for the last sync time and then saves a new sync time through ISysClient. Both read
 * DORM_ITORY_TYPE to set the depth: areas always, floors from 5, rooms from 6. Each row's dormtype
 * is getDormType of the owning area's level plus 0, 1 or 2, stored again as levelnum. Each row
 * also gets the DORM_ITORY_ECODE parameter and CommonConstant.UPDATE_FLAG.
 */
package com.drarara.thirdpart.dormitory.service.impl;

import cn.hutool.core.date.DateUtil;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.drarara.basedata.entity.Areas;
import com.drarara.basedata.entity.Floors;
import com.drarara.basedata.entity.Rooms;
import com.drarara.basedata.feign.IAreasClient;
import com.drarara.thirdpart.constant.CommonConstant;
import com.drarara.thirdpart.dormitory.entity.DormItory;
import com.drarara.thirdpart.dormitory.mapper.DormItoryMapper;
import com.drarara.thirdpart.dormitory.service.IDormItoryService;
import com.drarara.thirdpart.dormitory.vo.DormItoryVO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springblade.core.tool.api.R;
import org.springblade.system.cache.ParamCache;
import org.springblade.system.cache.SysCache;
import org.springblade.system.entity.Param;
import org.springblade.system.feign.ISysClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 服务实现类
 *
 */
@Service
@DS("poistore")
public class DormItoryServiceImpl extends ServiceImpl<DormItoryMapper, DormItory> implements IDormItoryService {

	/**
	 * Supplies areas, floors and rooms, plus single-area lookups that give floors and rooms their
	 * area level.
	 */
	@Autowired
	private IAreasClient iAreasClient ;
	/**
	 * Used only to store the new sync time after an automatic run.
	 */
	@Autowired
	private ISysClient sysClient ;
	@Override
	public void createDormItory() {
		// A missing or non-numeric value makes parseInt throw before anything is written. Example:
		// 5 copies areas and floors, 6 or more also adds rooms, and anything below 5 copies areas
		// only.
		String itoryType = SysCache.getParamByKey("DORM_ITORY_TYPE");
		int type =  Integer.parseInt(itoryType);
		createDormItoryAreas();
		if(type >= 5)
			createDormItoryFloors();
		if(type >=6)
			createDormItoryRooms();
	}


	@Override
	@DS("poistore")
	public IPage<DormItoryVO> selectDormItoryPage(IPage<DormItoryVO> page, DormItoryVO dormItory) {
		// The mapper query receives the page and its result becomes the page's records, so the
		// same page instance is returned.
		List<DormItoryVO> list =  baseMapper.dormItory(page, dormItory);
		return page.setRecords(list);
	}

	@Override
	@DS("poistore")
	public Boolean realDel() {
		baseMapper.realDel();
		return true;
	}

	@DS("poistore")
	public void createDormItoryAreas(){
		List<DormItory> dormItoryList = new ArrayList<>();
		R<List<Areas>> r = iAreasClient.getAllAreas();
		String ecode = SysCache.getParamByKey("DORM_ITORY_ECODE");
		System.out.println("ecode----------------------"+ecode);
		// When the remote call fails, nothing is saved and no error is raised.
		if(r.isSuccess()) {
			for (Areas areas : r.getData()) {
				String code = String.valueOf(areas.getId());
				System.out.println("code----------------------"+code);
				// Existence is checked only against stored rows, one query per area, so repeated
				// ids within one response would both be added to the batch.
				int count = baseMapper.queryCountByCode(code);
				System.out.println("count----------------------"+count);
				if (count == 0) {
					int dormType = this.getDormType(areas.getAreaLevel());
					System.out.println("dormType----------------------"+dormType);
					DormItory dormItory = new DormItory();
					dormItory.setCode(code);
					dormItory.setEcode(ecode);
					dormItory.setDormtype(dormType);
					dormItory.setLevelnum(dormType);
					// Area rows take their parent area's id as their parent code.
					dormItory.setPcode(String.valueOf(areas.getParentId()));
					dormItory.setDormname(areas.getAreaName());
					dormItory.setUpdateflag(CommonConstant.UPDATE_FLAG);
					// DateUtil.now() gives the current time as a yyyy-MM-dd HH:mm:ss string and
					// parseDateTime turns it back into a date, so the stored time has whole-second
					// precision.
					dormItory.setUpdatedt(DateUtil.parseDateTime(DateUtil.now()));
					dormItoryList.add(dormItory);

				}
			}
			// Called even when the list is empty, after all areas have been checked.
			this.saveBatch(dormItoryList);
		}
	}

	@DS("poistore")
	public void createDormItoryFloors(){
		List<DormItory> dormItoryList = new ArrayList<>();
		R<List<Floors>> r = iAreasClient.getAllFloors();
		String ecode = SysCache.getParamByKey("DORM_ITORY_ECODE");
		if(r.isSuccess()) {
			for (Floors floors : r.getData()) {
				String code = String.valueOf(floors.getId());
				int count = baseMapper.queryCountByCode(code);
				if (count == 0) {
					String pcode = String.valueOf(floors.getAreaId());
					// One remote call per new floor, because the floor carries only its area id,
					// not the area level.
					R<Areas> rAreas = iAreasClient.getAreasById(floors.getAreaId());
					// On a failed lookup the floor gets no row and no error; its code stays
					// absent, so the next run tries it again.
					if (rAreas.isSuccess()) {
						Areas areas = rAreas.getData();
						// One level below the area: a floor in an AREA_LEVEL_BUILDING_DORM area
						// gets 3 + 1 = 4.
						int dormType = this.getDormType(areas.getAreaLevel())+1;
						DormItory dormItory = new DormItory();
						dormItory.setCode(code);
						dormItory.setEcode(ecode);
						dormItory.setDormtype(dormType);
						dormItory.setLevelnum(dormType);
						dormItory.setPcode(pcode);
						dormItory.setDormname(floors.getFloorName());
						dormItory.setUpdateflag(CommonConstant.UPDATE_FLAG);
						dormItory.setUpdatedt(DateUtil.parseDateTime(DateUtil.now()));
						dormItoryList.add(dormItory);
					}
				}
			}
			this.saveBatch(dormItoryList);
		}
	}

	@DS("poistore")
	public void createDormItoryRooms(){
		List<DormItory> dormItoryList = new ArrayList<>();
		R<List<Rooms>> r = iAreasClient.getAllRooms();
		String ecode = SysCache.getParamByKey("DORM_ITORY_ECODE");
		if(r.isSuccess()) {
			for (Rooms rooms : r.getData()) {
				String code = String.valueOf(rooms.getId());
				int count = baseMapper.queryCountByCode(code);
				if (count == 0) {
					// Rooms take their floor as parent, while their type is still derived from the
					// area's level.
					String pcode = String.valueOf(rooms.getFloorId());
					R<Areas> rAreas = iAreasClient.getAreasById(rooms.getAreaId());
					if (rAreas.isSuccess()) {
						Areas areas = rAreas.getData();
						// Two levels below the area: a room in an AREA_LEVEL_UNIT area gets 4 + 2
						// = 6.
						int dormType = this.getDormType(areas.getAreaLevel())+2;
						DormItory dormItory = new DormItory();
						dormItory.setCode(code);
						dormItory.setEcode(ecode);
						dormItory.setDormtype(dormType);
						dormItory.setLevelnum(dormType);
						dormItory.setPcode(pcode);
						dormItory.setDormname(rooms.getRoomName());
						dormItory.setUpdateflag(CommonConstant.UPDATE_FLAG);
						dormItory.setUpdatedt(DateUtil.parseDateTime(DateUtil.now()));
						dormItoryList.add(dormItory);
					}
				}
			}
			this.saveBatch(dormItoryList);
		}
	}


	/**
	 * Maps an area level name to a type number; any other value, null included, falls back to 3,
	 * the same as AREA_LEVEL_BUILDING_DORM.
	 */
	public int getDormType(String level){
		if("AREA_LEVEL_CAMPUS".equals(level)){
			return 1;
		}else if("AREA_LEVEL_GARDEN".equals(level)){
			return 2;
		}else if("AREA_LEVEL_BUILDING_DORM".equals(level)) {
			return 3;
		}else if("AREA_LEVEL_UNIT".equals(level)) {
			return 4;
		}else{
			return 3;
		}
	}

	@Override
	public void createDormItoryAuto(){
		// A null from ParamCache becomes an empty string before it is passed to the update-time
		// queries.
		String lastSyncTime = ParamCache.getValue("createDormItoryAuto");
		if (lastSyncTime ==null){
			lastSyncTime="" ;
		}
		// The start time is taken before any data is read, so records changed while the run is in
		// progress fall inside the next window.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String syncStartTime = sdf.format(new Date());
		String itoryType = SysCache.getParamByKey("DORM_ITORY_TYPE");
		int type =  Integer.parseInt(itoryType);
		createDormItoryAreasAuto(lastSyncTime);
		if(type >= 5)
			createDormItoryFloorsAuto(lastSyncTime);
		if(type >=6)
			createDormItoryRoomsAuto(lastSyncTime);

		// The new time, taken before the three steps, is saved only after they finish. An exception in any of them
		// leaves the old time, so the next run covers the same window again.
		Param param = new Param();
		param.setParamKey("createDormItoryAuto");
		param.setParamValue(syncStartTime);

		//存入上一次更新时间
		sysClient.saveOrUpdateParam(param);
	}

	@DS("poistore")
	public void createDormItoryAreasAuto(String lastSyncTime){
		List<DormItory> dormItoryList = new ArrayList<>();
		// This call returns a bare list, not R, so there is no success flag to check; unlike
		// createDormItoryAreas, a null or empty list skips the save below.
		List<Areas> r = iAreasClient.getAllAreasByUpdateTime(lastSyncTime);
		String ecode = SysCache.getParamByKey("DORM_ITORY_ECODE");
		System.out.println("ecode----------------------"+ecode);
		if(r !=null && r.size()>0) {
			for (Areas areas : r) {
				String code = String.valueOf(areas.getId());
				System.out.println("code----------------------"+code);
				// Rows are built exactly as in createDormItoryAreas; an area whose code already
				// exists is not updated, even if it changed in the source.
				int count = baseMapper.queryCountByCode(code);
				System.out.println("count----------------------"+count);
				if (count == 0) {
					int dormType = this.getDormType(areas.getAreaLevel());
					System.out.println("dormType----------------------"+dormType);
					DormItory dormItory = new DormItory();
					dormItory.setCode(code);
					dormItory.setEcode(ecode);
					dormItory.setDormtype(dormType);
					dormItory.setLevelnum(dormType);
					dormItory.setPcode(String.valueOf(areas.getParentId()));
					dormItory.setDormname(areas.getAreaName());
					dormItory.setUpdateflag(CommonConstant.UPDATE_FLAG);
					dormItory.setUpdatedt(DateUtil.parseDateTime(DateUtil.now()));
					dormItoryList.add(dormItory);

				}
			}
			this.saveBatch(dormItoryList);
		}
	}

	@DS("poistore")
	public void createDormItoryFloorsAuto(String lastSyncTime){
		List<DormItory> dormItoryList = new ArrayList<>();
		List<Floors> r = iAreasClient.getAllFloorsByUpdateTime(lastSyncTime);
		String ecode = SysCache.getParamByKey("DORM_ITORY_ECODE");
		if(r !=null && r.size()>0) {
			for (Floors floors : r) {
				String code = String.valueOf(floors.getId());
				int count = baseMapper.queryCountByCode(code);
				// Changed floors that already have a row are skipped, so this only adds new
				// floors; type, parent and name follow createDormItoryFloors.
				if (count == 0) {
					String pcode = String.valueOf(floors.getAreaId());
					R<Areas> rAreas = iAreasClient.getAreasById(floors.getAreaId());
					if (rAreas.isSuccess()) {
						Areas areas = rAreas.getData();
						int dormType = this.getDormType(areas.getAreaLevel())+1;
						DormItory dormItory = new DormItory();
						dormItory.setCode(code);
						dormItory.setEcode(ecode);
						dormItory.setDormtype(dormType);
						dormItory.setLevelnum(dormType);
						dormItory.setPcode(pcode);
						dormItory.setDormname(floors.getFloorName());
						dormItory.setUpdateflag(CommonConstant.UPDATE_FLAG);
						dormItory.setUpdatedt(DateUtil.parseDateTime(DateUtil.now()));
						dormItoryList.add(dormItory);
					}
				}
			}
			this.saveBatch(dormItoryList);
		}
	}

	@DS("poistore")
	public void createDormItoryRoomsAuto(String lastSyncTime){
		List<DormItory> dormItoryList = new ArrayList<>();
		List<Rooms> r = iAreasClient.getAllRoomsByUpdateTime(lastSyncTime);
		String ecode = SysCache.getParamByKey("DORM_ITORY_ECODE");
		if(r !=null && r.size()>0) {
			for (Rooms rooms : r) {
				String code = String.valueOf(rooms.getId());
				int count = baseMapper.queryCountByCode(code);
				// The same rule holds for rooms: only ids without a row are added, with the floor
				// as parent and the area level plus 2 as type.
				if (count == 0) {
					String pcode = String.valueOf(rooms.getFloorId());
					R<Areas> rAreas = iAreasClient.getAreasById(rooms.getAreaId());
					if (rAreas.isSuccess()) {
						Areas areas = rAreas.getData();
						int dormType = this.getDormType(areas.getAreaLevel())+2;
						DormItory dormItory = new DormItory();
						dormItory.setCode(code);
						dormItory.setEcode(ecode);
						dormItory.setDormtype(dormType);
						dormItory.setLevelnum(dormType);
						dormItory.setPcode(pcode);
						dormItory.setDormname(rooms.getRoomName());
						dormItory.setUpdateflag(CommonConstant.UPDATE_FLAG);
						dormItory.setUpdatedt(DateUtil.parseDateTime(DateUtil.now()));
						dormItoryList.add(dormItory);
					}
				}
			}
			this.saveBatch(dormItoryList);
		}
	}

}
