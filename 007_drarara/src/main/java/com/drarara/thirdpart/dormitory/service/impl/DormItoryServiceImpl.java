/*
 * Mirrors the area hierarchy into DormItory rows on the poistore datasource, as deep as the
 * DORM_ITORY_TYPE parameter asks. Each level fetches its full list from the areas client, uses the
 * source id as code, and skips any code already stored. The new rows are saved in one batch per
 * level, so reruns only add what is new. dormtype and levelnum come from getDormType on an area
 * level, plus one for floors and two for rooms. Levels run top-down, so parents are written before
 * children.
 */
package com.drarara.thirdpart.dormitory.service.impl;

import cn.hutool.core.date.DateUtil;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.drarara.basedata.entity.Areas;
import com.drarara.basedata.entity.Floors;
import com.drarara.basedata.entity.Rooms;
import com.drarara.basedata.feign.IAreasClient;
import com.drarara.thirdpart.dormitory.entity.DormItory;
import com.drarara.thirdpart.dormitory.mapper.DormItoryMapper;
import com.drarara.thirdpart.dormitory.service.IDormItoryService;

import java.util.ArrayList;
import java.util.List;

import org.springblade.core.tool.api.R;
import org.springblade.system.cache.SysCache;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 宿舍定义表 服务实现类
 */
@Service
@DS("poistore")
public class DormItoryServiceImpl extends ServiceImpl<DormItoryMapper, DormItory> implements IDormItoryService {

	@Autowired
	private IAreasClient iAreasClient;

	@Override
	public void createDormItory() {
		// A missing or non-numeric parameter throws NumberFormatException before anything is
		// written.
		int itoryType = Integer.parseInt(SysCache.getParamByKey("DORM_ITORY_TYPE"));
		createDormItoryAreas();
		if(itoryType >= 5){//5及以上同步楼层
			createDormItoryFloors();
		}
		if(itoryType >= 6) {//6同步房间
			createDormItoryRooms();
		}
	}

	/*thirdpart区域创建*/
	@DS("poistore")
	public void createDormItoryAreas() {
		List<DormItory> dormItoryList = new ArrayList<>();
		R<List<Areas>> r = iAreasClient.getAllAreas();
		String ecode = SysCache.getParamByKey("DORM_ITORY_ECODE");
		if(r.isSuccess()){
			for (Areas areas: r.getData()){
				String code = String.valueOf(areas.getId());
				// Existence is checked against saved rows only, not against dormItoryList, so an
				// id repeated within one response is queued each time.
				long count = this.count(Wrappers.<DormItory>lambdaQuery()
					.eq(DormItory::getCode,code));
				if(count == 0){
					// Example: a unit-level area gets dormtype and levelnum 4, and its pcode is
					// its parent id as text.
					int dormType = getDormType(areas.getAreaLevel());
					DormItory dormItory = new DormItory();
					dormItory.setCode(code);
					dormItory.setEcode(ecode);
					dormItory.setDormtype(dormType);
					dormItory.setLevelnum(dormType);
					dormItory.setPcode(String.valueOf(areas.getParentId()));
					dormItory.setDormname(areas.getAreaName());
					dormItory.setUpdateflag(1);
					// Formatting now and parsing it back yields the current time to the second.
					dormItory.setUpdatedt(DateUtil.parseDateTime(DateUtil.now()));
					dormItoryList.add(dormItory);
				}
			}
			// One batch per level, written only when the fetch succeeded; a failed fetch writes
			// nothing and reports nothing.
			this.saveBatch(dormItoryList);
		}
	}

	@DS("poistore")
	public void createDormItoryFloors() {
		List<DormItory> dormItoryList = new ArrayList<>();
		R<List<Floors>> r = iAreasClient.getAllFloors();
		String ecode = SysCache.getParamByKey("DORM_ITORY_ECODE");
		if(r.isSuccess()){
			for (Floors floors: r.getData()){
				String code = String.valueOf(floors.getId());
				long count = this.count(Wrappers.<DormItory>lambdaQuery()
					.eq(DormItory::getCode,code));
				if(count == 0) {
					// A floor's parent code is its area id.
					String pcode = String.valueOf(floors.getAreaId());
					// One extra remote call per new floor to learn its area's level; if it fails,
					// that floor is skipped silently.
					R<Areas> rAreas = iAreasClient.getAreasById(floors.getAreaId());
					if(rAreas.isSuccess()){
						Areas areas = rAreas.getData();
						// Example: a floor in an AREA_LEVEL_UNIT area gets 4 + 1 = 5; a floor in a
						// dorm building gets 4.
						int dormType = getDormType(areas.getAreaLevel()) + 1;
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

	@DS("poistore")
	public void createDormItoryRooms() {
		List<DormItory> dormItoryList = new ArrayList<>();
		R<List<Rooms>> r = iAreasClient.getAllRooms();
		String ecode = SysCache.getParamByKey("DORM_ITORY_ECODE");
		if(r.isSuccess()){
			for (Rooms rooms: r.getData()){
				String code = String.valueOf(rooms.getId());
				long count = this.count(Wrappers.<DormItory>lambdaQuery()
					.eq(DormItory::getCode,code));
				if(count == 0) {
					// A room's parent is its floor, but its type comes from its area's level, not
					// the floor's.
					String pcode = String.valueOf(rooms.getFloorId());
					R<Areas> rAreas = iAreasClient.getAreasById(rooms.getAreaId());
					if(rAreas.isSuccess()){
						Areas areas = rAreas.getData();
						// Example: a room in an AREA_LEVEL_UNIT area gets 4 + 2 = 6; one in a dorm
						// building gets 5.
						int dormType = getDormType(areas.getAreaLevel()) + 2;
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
	 * Maps an area level string to a dorm type: campus 1, garden 2, dorm building 3, unit 4. Any
	 * other value, including null, falls back to 3, since equals is called on the constants.
	 */
	public int getDormType(String level){
		if("AREA_LEVEL_CAMPUS".equals(level) ){
			return 1;
		}else if( "AREA_LEVEL_GARDEN".equals(level)){
			return 2;
		}else if( "AREA_LEVEL_BUILDING_DORM".equals(level)){
			return 3;
		}else if( "AREA_LEVEL_UNIT".equals(level)){
			return 4;
		}
		return 3;
	}

}
