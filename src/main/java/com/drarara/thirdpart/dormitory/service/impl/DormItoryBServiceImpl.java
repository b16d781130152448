/*
 * Copies the base-data location tree (areas, floors and rooms fetched through IAreasClient) into
 * DormItory rows, inserting only ids whose code is not yet in the table. Two entry points drive
 * it. createDormItory reads the full lists. createDormItoryAuto reads only records changed since a
 * timestamp kept in a system param and filters them by a configured id list. In both, the
 * DORM_ITORY_TYPE param gates the levels: areas always run, floors from 5 and rooms from 6, in
 * that order; getDormType turns an area level into the type number, which floors and rooms offset
 * by one and two.
 */
package com.drarara.thirdpart.dormitory.service.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;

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
import com.drarara.thirdpart.dormitory.service.IDormItoryBService;
import com.drarara.thirdpart.dormitory.vo.DormItoryVO;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springblade.core.tool.api.R;
import org.springblade.system.cache.ParamCache;
import org.springblade.system.cache.SysCache;
import org.springblade.system.entity.Param;
import org.springblade.system.feign.ISysClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * Writes dormitory records for the "B" target. Areas, floors and rooms from the base-data service
 * are turned into DormItory rows on the poistoreb datasource. DormItoryAServiceImpl runs the same
 * sync for the "A" target; the params carry the target's letter.
 */
@Service
@Primary
@DS("poistoreb")
public class DormItoryBServiceImpl extends ServiceImpl<DormItoryMapper, DormItory> implements IDormItoryBService {

	    /**
	     * Source of all areas, floors and rooms; floors and rooms also look up their area by id
	     * through it to derive their type.
	     */
	    @Autowired
	    private IAreasClient iAreasClient;
	    
		/**
		 * Used only to write back the incremental-sync timestamp once createDormItoryAuto reaches
		 * its end.
		 */
		@Autowired
		private ISysClient sysClient;

		/** the letter of the door-access target that ends this service's param keys */
		protected String target() {
			// Every param key in this class ends with this value, e.g. DORM_ITORY_TYPE_ plus "B"
			// gives DORM_ITORY_TYPE_B.
			return "B";
		}

		//全量推送数据，楼层和房间按配置的层级决定是否推送
		@Override
		public void createDormItory() {
		   	// Integer.parseInt throws NumberFormatException if the param is missing or not
		   	// numeric, and then nothing is pushed. Example: a value of 5 runs areas and floors but
		   	// not rooms; 4 or below runs areas alone.
		   	int itoryType = Integer.parseInt(SysCache.getParamByKey("DORM_ITORY_TYPE_" + target()));

		   	createDormItoryAreas();

		   	if(itoryType >= 5){
		   		createDormItoryFloors();
		   	}
		   	if(itoryType >= 6){
		   		createDormItoryRooms();
		   	}
		}
	    
	    @Override
	    @DS("poistoreb")
	   public IPage<DormItoryVO> selectDormItoryPage(IPage<DormItoryVO> page, DormItoryVO dormItory){
			// The mapper receives the page object for paging and returns this page's rows, which
			// are set on the same page and returned.
			List<DormItoryVO> list = baseMapper.dormItory(page,dormItory);
			return page.setRecords(list);
		}
	    
	    @Override
	    @DS("poistoreb")
	   public Boolean realDel() {
			// The mapper result is ignored, so the method returns true whenever the call does not
			// throw.
			baseMapper.realDel();
			return true;
		}
	    
	    @DS("poistoreb")
	    public void createDormItoryAreas() {
	    	// Rows are gathered here and written in one batch at the end, so an exception inside
	    	// the loop saves none of them.
	    	List<DormItory> dormItoryList = new ArrayList<>();
	    	//增加的数据
	    	R<List<Areas>> r = iAreasClient.getAllAreas();
	    	
	    	String ecode = SysCache.getParamByKey("DORM_ITORY_ECODE_" + target());
	    	System.out.println("ecode----------------------"+ecode);
	    	
	    	// A failed client response skips the whole step, with no insert and no error.
	    	if (r.isSuccess()){
	    		for(Areas areas: r.getData()) {
	    			String code = String.valueOf(areas.getId());
	    			System.out.println("code----------------------"+code);
	    			// The count is read from the table before the batch is written, so an id
	    			// appearing twice in one response would be added twice.
	    			int count = baseMapper.queryCountByCode(code);
	    			System.out.println("count----------------------"+count);
	    			if(count == 0) {
	    				// dormtype and levelnum both take this value; e.g. AREA_LEVEL_BUILDING
	    				// gives 2.
	    				int dormType = getDormType(areas.getAreaLevel());
	    				System.out.println("dormType----------------------"+dormType);
	    				DormItory dormItory = new DormItory();
	    				dormItory.setCode(code);
	    				dormItory.setEcode(ecode);
	    				dormItory.setDormtype(dormType);
	    				dormItory.setLevelnum(dormType);
	    				dormItory.setPcode(String.valueOf(areas.getParentId()));
	    				dormItory.setDormname(areas.getAreaName());
	    				dormItory.setUpdateflag(CommonConstant.UPDATE_FLAG);
	    				// DateUtil.now() yields the current time as yyyy-MM-dd HH:mm:ss text, so
	    				// parsing it back gives the current time cut to whole seconds.
	    				dormItory.setUpdatedt(DateUtil.parseDateTime(DateUtil.now()));
	    				dormItoryList.add(dormItory);
	    			}
	    		}
	    		this.saveBatch(dormItoryList);
	    	}
	    }
	    
	    @DS("poistoreb")
	    public void createDormItoryFloors() {
	    	List<DormItory> dormItoryList = new ArrayList<>();
	    	//增加的数据
	    	R<List<Floors>> r = iAreasClient.getAllFloors();
	    	
	    	String ecode = SysCache.getParamByKey("DORM_ITORY_ECODE_" + target());
	    	
	    	if (r.isSuccess()){
	    		for(Floors floors: r.getData()) {
	    			String code = String.valueOf(floors.getId());
	    			int count = baseMapper.queryCountByCode(code);
	    			if(count == 0) {
	    				// A floor's parent code is its area id.
	    				String pcode = String.valueOf(floors.getAreaId());
	    				R<Areas> rAreas = iAreasClient.getAreasById(floors.getAreaId());
	    				// A floor whose area lookup fails is left out; since its code is still
	    				// absent, the next run tries it again.
	    				if(rAreas.isSuccess()){
	    					Areas areas = rAreas.getData();
	    					// One level below its area: a floor in an AREA_LEVEL_BUILDING area
	    					// gets 2 + 1 = 3, and one in a unit gets 3 + 1 = 4.
	    					int dormType = getDormType(areas.getAreaLevel())+1;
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
	    
	    @DS("poistoreb")
	    public void createDormItoryRooms() {
	    	List<DormItory> dormItoryList = new ArrayList<>();
	    	//增加的数据
	    	R<List<Rooms>> r = iAreasClient.getAllRooms();
	    	
	    	String ecode = SysCache.getParamByKey("DORM_ITORY_ECODE_" + target());
	    	
	    	if (r.isSuccess()){
	    		for(Rooms rooms: r.getData()) {
	    			String code = String.valueOf(rooms.getId());
	    			int count = baseMapper.queryCountByCode(code);
	    			if(count == 0) {
	    				// A room's parent code is its floor id, while its type comes from its
	    				// area's level.
	    				String pcode = String.valueOf(rooms.getFloorId());
	    				R<Areas> rAreas = iAreasClient.getAreasById(rooms.getAreaId());
	    				if(rAreas.isSuccess()){
	    					Areas areas = rAreas.getData();
	    					// Two levels below the area: a room in a building area gets 2 + 2 = 4.
	    					int dormType = getDormType(areas.getAreaLevel())+2;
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
	     * Maps an area level to a type number: campus 1, either building level 2, unit 3. Any
	     * other value, including null and AREA_LEVEL_GARDEN, also gives 3; calling equals on the
	     * literal keeps null from throwing.
	     */
	    public int getDormType(String level){
	    	if("AREA_LEVEL_CAMPUS".equals(level)) {
	    		return 1;
	    	}else if("AREA_LEVEL_BUILDING_DORM".equals(level) || "AREA_LEVEL_BUILDING".equals(level)) {
	    		return 2;
	    	}
	    	else if("AREA_LEVEL_UNIT".equals(level)) {
	    		return 3;
	    	}
	    	else {
	    		return 3;
	    	}
	    }

	    //自动推送数据	
		@Override
		public void createDormItoryAuto() {
			// Holds the start time of the last run that reached the end; when none is stored, an
			// empty string is passed to the update-time queries.
			String lastSyncTime = ParamCache.getValue("createDormItoryAuto" + target());
			if(lastSyncTime == null) {
				lastSyncTime = "";
			}
		    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		    // Taken before any fetch, so records updated while this run works carry times after
		    // the value saved at the end.
		    String syncStartTime = sdf.format(new Date());

		   	// Same level gate as in createDormItory.
		   	int itoryType = Integer.parseInt(SysCache.getParamByKey("DORM_ITORY_TYPE_" + target()));

		   	createDormItoryAreasAuto(lastSyncTime);

		   	if(itoryType >= 5){
		   		createDormItoryFloorsAuto(lastSyncTime);
		   	}
		   	if(itoryType >= 6){
		   		createDormItoryRoomsAuto(lastSyncTime);
		   	}
			
			// The timestamp, taken before the pushes, is saved only after all three pushes return. An exception in any of
			// them leaves the old value, so the next run reads from the same point.
			Param param = new Param();
	    	// Same key as the one read at the start, so the next run picks up this value.
	    	param.setParamKey("createDormItoryAuto" + target());
		    
	    	// Stored as yyyy-MM-dd HH:mm:ss text, the form read back by the next run.
	    	param.setParamValue(syncStartTime);
	    	sysClient.saveOrUpdateParam(param);
		}
		
		@DS("poistoreb")
	    public void createDormItoryAreasAuto(String lastSyncTime) {
	    	List<DormItory> dormItoryList = new ArrayList<>();
	    	//增加的数据
	    	List<Areas> r = iAreasClient.getAllAreasByUpdateTime(lastSyncTime);
	    	
	    	String limit = SysCache.getParamByKey("CREATE_DORMITORY_LIMIT_" + target());
	    	
	    	String ecode = SysCache.getParamByKey("DORM_ITORY_ECODE_" + target());
	    	System.out.println("ecode----------------------"+ecode);
	    	
	    	// A null or empty change list ends the step before the full area list is fetched.
	    	if (r!= null && r.size()>0){
	    		// The full list is used only to walk up from a building to its grandparent; if the
	    		// call fails, the list is empty and buildings keep pcode "0".
	    		R<List<Areas>> allAreasR = iAreasClient.getAllAreas();
	    		List<Areas> allAreas = allAreasR.isSuccess() && allAreasR.getData() != null ? allAreasR.getData() : new ArrayList<>();
	    		for(Areas areas: r) {
	    			// An area passes only when its id is one of the ids listed in the
	    			// CREATE_DORMITORY_LIMIT_B value. A blank limit skips every record.

	    			if(StrUtil.isNotBlank(limit) && Arrays.asList(limit.split("\\W+")).contains(String.valueOf(areas.getId()))){
	    				//排除园区 AREA_LEVEL_GARDEN
	    				if(!"AREA_LEVEL_GARDEN".equals(areas.getAreaLevel())){
	    					String code = String.valueOf(areas.getId());
			    			System.out.println("code----------------------"+code);
			    			String areaCode = areas.getAreaCode();
			    			System.out.println("areaCode----------------------"+areaCode);
			    			int count = baseMapper.queryCountByCode(code);
			    			System.out.println("count----------------------"+count);
			    			if(count == 0) {
			    				// Default parent code for campuses and for buildings whose two
			    				// ancestors are not found.
			    				String pcode = "0";
			    				if("AREA_LEVEL_BUILDING".equals(areas.getAreaLevel()) || "AREA_LEVEL_BUILDING_DORM".equals(areas.getAreaLevel())){
			    					// Two steps up: building 30 with parent 20, whose parent 10
			    					// has areaCode C01, gets pcode C01. This takes the ancestor's
			    					// areaCode, whereas a unit's parent below is given by id.
			    					List<Areas> parkList = allAreas.stream().filter(a -> a.getId().equals(areas.getParentId())).collect(Collectors.toList());
			    					if(CollUtil.isNotEmpty(parkList)){
			    						Areas park = parkList.get(0);
			    						List<Areas> campusList = allAreas.stream().filter(a -> a.getId().equals(park.getParentId())).collect(Collectors.toList());
			    						if(CollUtil.isNotEmpty(campusList)){
			    							pcode = campusList.get(0).getAreaCode();
			    						}
			    					}
					    		}
			    				if("AREA_LEVEL_UNIT".equals(areas.getAreaLevel())){
			    					pcode = String.valueOf(areas.getParentId());
					    		}
			    				// Garden areas never reach here, so the types produced are 1, 2 or
			    				// 3.
			    				int dormType = getDormType(areas.getAreaLevel());
			    				System.out.println("dormType----------------------"+dormType);
			    				DormItory dormItory = new DormItory();
			    				dormItory.setCode(code);
			    				dormItory.setEcode(ecode);
			    				dormItory.setDormtype(dormType);
			    				dormItory.setLevelnum(dormType);
			    				dormItory.setPcode(pcode);
			    				dormItory.setDormname(areas.getAreaName());
			    				dormItory.setUpdateflag(CommonConstant.UPDATE_FLAG);
			    				dormItory.setUpdatedt(DateUtil.parseDateTime(DateUtil.now()));
			    				dormItoryList.add(dormItory);
			    			}
	    				}
	    			}
	    		}
	    		this.saveBatch(dormItoryList);
	    	}
	    }
	    
	    @DS("poistoreb")
	    public void createDormItoryFloorsAuto(String lastSyncTime) {
	    	List<DormItory> dormItoryList = new ArrayList<>();
	    	//增加的数据
	    	List<Floors> r = iAreasClient.getAllFloorsByUpdateTime(lastSyncTime);
	    	
	    	String limit = SysCache.getParamByKey("CREATE_DORMITORY_LIMIT_" + target());
	    	String ecode = SysCache.getParamByKey("DORM_ITORY_ECODE_" + target());
	    	
	    	// Changed floors are handled even when their area was not among this run's changed
	    	// areas; the lookup below supplies the type.
	    	if (r!= null && r.size()>0){
	    		for(Floors floors: r) {
	    			// The limit is matched against the floor's area id, not the floor id, so
	    			// listing an area id admits all of its changed floors. split on \W+ breaks the
	    			// value at any run of non-word characters: "12, 34;56" gives 12, 34 and 56.
	    			if(StrUtil.isNotBlank(limit) && Arrays.asList(limit.split("\\W+")).contains(String.valueOf(floors.getAreaId()))){
		    			String code = String.valueOf(floors.getId());
		    			int count = baseMapper.queryCountByCode(code);
		    			if(count == 0) {
		    				String pcode = String.valueOf(floors.getAreaId());
		    				R<Areas> rAreas = iAreasClient.getAreasById(floors.getAreaId());
		    				if(rAreas.isSuccess()){
		    					Areas areas = rAreas.getData();
		    					int dormType = getDormType(areas.getAreaLevel())+1;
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
	    			
	    		}
	    		this.saveBatch(dormItoryList);
	    	}
	    }
	    
	    @DS("poistoreb")
	    public void createDormItoryRoomsAuto(String lastSyncTime) {
	    	List<DormItory> dormItoryList = new ArrayList<>();
	    	//增加的数据
	    	List<Rooms> r = iAreasClient.getAllRoomsByUpdateTime(lastSyncTime);
	    	
	    	String limit = SysCache.getParamByKey("CREATE_DORMITORY_LIMIT_" + target());
	    	
	    	String ecode = SysCache.getParamByKey("DORM_ITORY_ECODE_" + target());
	    	
	    	if (r!= null && r.size()>0){
	    		for(Rooms rooms: r) {
	    			// As with floors, a room passes when its area id is in the limit list, and its
	    			// parent code is its floor id.
	    			if(StrUtil.isNotBlank(limit) && Arrays.asList(limit.split("\\W+")).contains(String.valueOf(rooms.getAreaId()))){
	    				String code = String.valueOf(rooms.getId());
		    			int count = baseMapper.queryCountByCode(code);
		    			if(count == 0) {
		    				String pcode = String.valueOf(rooms.getFloorId());
		    				R<Areas> rAreas = iAreasClient.getAreasById(rooms.getAreaId());
		    				if(rAreas.isSuccess()){
		    					Areas areas = rAreas.getData();
		    					int dormType = getDormType(areas.getAreaLevel())+2;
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
	    		}
	    		// Rooms collected in this pass are inserted together; rooms skipped for a failed
	    		// area lookup stay absent and are only retried if they change again after the
	    		// saved timestamp.
	    		this.saveBatch(dormItoryList);
	    	}
	    }
}
