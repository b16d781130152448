/*
 * Copies area, floor and room records fetched through the areas client into the dormitory table on
 * the "poistore" data source, skipping any record whose id already exists there as a code.
 * createDormItory always syncs areas, then floors when the DORM_ITORY_TYPE parameter is at least
 * 5, and rooms when it is at least 6. Each row's parent code points one level up: the area's
 * parent id, the floor's area id, or the room's floor id. Type and level number come from
 * getDormType on the area level, plus one for floors and plus two for rooms.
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
import com.drarara.thirdpart.dormitory.entity.DormItory;
import com.drarara.thirdpart.dormitory.mapper.DormItoryMapper;
import com.drarara.thirdpart.dormitory.service.IDormItoryService;
import com.drarara.thirdpart.dormitory.vo.DormItoryVO;

import java.util.ArrayList;
import java.util.List;

import org.springblade.core.tool.api.R;
import org.springblade.system.cache.SysCache;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@DS("poistore")
public class DormItoryServiceImpl extends ServiceImpl<DormItoryMapper, DormItory> implements IDormItoryService {


	@Autowired
	private IAreasClient iAreasClient;


	/**
	 * 创建宿舍数据
	 */
	@Override
	public void createDormItory() {
		// The parameter must parse as an integer, or parseInt throws before any level is synced.
		// For example, 5 syncs areas and floors, and 6 also syncs rooms.
		int itoryType = Integer.parseInt(SysCache.getParamByKey("DORM_ITORY_TYPE"));
		//创建区域
		this.createDormItoryAreas();
		//同步楼层
		if(itoryType >= 5){
			this.createDormItoryFloors();
		}
		//同步房间
		if(itoryType >= 6){
			this.createDormItoryRooms();
		}
	}


	@Override
	@DS("poistore")
	public IPage<DormItoryVO> selectDormItoryPage(IPage<DormItoryVO> page, DormItoryVO dormItory) {
		// The page object goes to the mapper's custom query, and the returned rows become that
		// page's records.
		List<DormItoryVO> list = baseMapper.dormItory(page,dormItory);
		return page.setRecords(list);
	}

	@Override
	@DS("poistore")
	public Boolean realDel() {
		// True is reported whenever the mapper call returns without throwing.
		baseMapper.realDel();
		return true;
	}

	/**
	 * 创建区域
	 */
	@DS("poistore")
	public void createDormItoryAreas(){
		List<DormItory> dormItoryList = new ArrayList<>();
		// If the client call is not successful, nothing is written and no error reaches the
		// caller.
		R<List<Areas>> r = iAreasClient.getAllAreas();
		String ecode = SysCache.getParamByKey("DORM_ITORY_ECODE");
		System.out.println("ecode----------------------"+ecode);
		if(r.isSuccess()){
			for (Areas areas : r.getData()) {
				// The area id in string form is the key that prevents duplicates, so a rerun
				// inserts only areas that have no row yet.
				String code = String.valueOf(areas.getId());
				System.out.println("code----------------------"+code);
				int count = baseMapper.queryCountByCode(code);
				System.out.println("count----------------------"+count);
				if(count == 0){
					// For example, AREA_LEVEL_GARDEN gives 2, which is stored as both dormtype and
					// levelnum.
					int dormType = this.getDormType(areas.getAreaLevel());
					System.out.println("dormType----------------------"+dormType);
					DormItory dormItory = new DormItory();
					dormItory.setCode(code);
					dormItory.setEcode(ecode);
					dormItory.setDormtype(dormType);
					dormItory.setLevelnum(dormType);
					dormItory.setPcode(String.valueOf(areas.getParentId()));
					dormItory.setDormname(areas.getAreaName());
					dormItory.setUpdateflag(1);
					// Formatting the current time as a string and parsing it back drops anything
					// below whole seconds.
					dormItory.setUpdatedt(DateUtil.parseDateTime(DateUtil.now()));
					dormItoryList.add(dormItory);
				}
			}
			// New rows are gathered during the loop and written in one batch afterwards.
			this.saveBatch(dormItoryList);
		}
	}

	/**
	 * 同步楼层
	 */
	@DS("poistore")
	public void createDormItoryFloors(){
		List<DormItory> dormItoryList = new ArrayList<>();
		R<List<Floors>> r = iAreasClient.getAllFloors();
		String ecode = SysCache.getParamByKey("DORM_ITORY_ECODE");
		if(r.isSuccess()){
			for (Floors floors : r.getData()) {
				String code = String.valueOf(floors.getId());
				int count = baseMapper.queryCountByCode(code);
				if(count == 0) {
					String pcode = String.valueOf(floors.getAreaId());
					// A floor needs its area's level. If that lookup fails, the floor is skipped
					// without a row, so a later run tries it again.
					R<Areas> rAreas = iAreasClient.getAreasById(floors.getAreaId());
					if (rAreas.isSuccess()) {
						Areas areas = rAreas.getData();
						// For example, a floor in an AREA_LEVEL_BUILDING_DORM area gets 3 + 1 = 4.
						int dormType = this.getDormType(areas.getAreaLevel()) + 1;
						DormItory dormItory = new DormItory();
						dormItory.setCode(code);
						dormItory.setEcode(ecode);
						dormItory.setDormtype(dormType);
						dormItory.setLevelnum(dormType);
						dormItory.setPcode(pcode);
						dormItory.setDormname(floors.getFloorName());
						dormItory.setUpdateflag(1);
						dormItory.setUpdatedt(DateUtil.parseDateTime(DateUtil.now()));
						dormItoryList.add(dormItory);
					}
				}

			}
			this.saveBatch(dormItoryList);
		}
	}

	/**
	 * 同步房间
	 */
	@DS("poistore")
	public void createDormItoryRooms(){
		List<DormItory> dormItoryList = new ArrayList<>();
		R<List<Rooms>> r = iAreasClient.getAllRooms();
		String ecode = SysCache.getParamByKey("DORM_ITORY_ECODE");
		if(r.isSuccess()){
			for (Rooms rooms : r.getData()) {
				String code = String.valueOf(rooms.getId());
				int count = baseMapper.queryCountByCode(code);
				if(count == 0) {
					String pcode = String.valueOf(rooms.getFloorId());
					// The parent code is the room's floor id, but the type comes from the room's
					// area level. For example, a room in an AREA_LEVEL_UNIT area gets 4 + 2 = 6.
					R<Areas> rAreas = iAreasClient.getAreasById(rooms.getAreaId());
					if (rAreas.isSuccess()) {
						Areas areas = rAreas.getData();
						int dormType = this.getDormType(areas.getAreaLevel()) + 2;
						DormItory dormItory = new DormItory();
						dormItory.setCode(code);
						dormItory.setEcode(ecode);
						dormItory.setDormtype(dormType);
						dormItory.setLevelnum(dormType);
						dormItory.setPcode(pcode);
						dormItory.setDormname(rooms.getRoomName());
						dormItory.setUpdateflag(1);
						dormItory.setUpdatedt(DateUtil.parseDateTime(DateUtil.now()));
						dormItoryList.add(dormItory);
					}
				}
			}
			this.saveBatch(dormItoryList);
		}
	}


	/**
	 * 根据区域级别获取宿舍类型，未知级别按楼栋处理
	 */
	public int getDormType(String level){

		// The constant is the receiver of equals, so a null level falls through every check and
		// returns 3.
		if("AREA_LEVEL_CAMPUS".equals(level)){
			return 1;
		}
		if("AREA_LEVEL_GARDEN".equals(level)){
			return 2;
		}
		if("AREA_LEVEL_BUILDING_DORM".equals(level)){
			return 3;
		}
		if("AREA_LEVEL_UNIT".equals(level)){
			return 4;
		}

		return 3;
	}


}
