/*
 * Stand-in for the basedata service's areas Feign client (that service's code is not part of this
 * repository): campuses, buildings, units, floors and rooms. Served by stubs/PlatformServer.java
 * or the real drarara-basedata.
 */
package com.drarara.basedata.feign;

import com.drarara.basedata.entity.Areas;
import com.drarara.basedata.entity.Floors;
import com.drarara.basedata.entity.Rooms;
import com.drarara.basedata.vo.AreasVO;
import org.springblade.core.tool.api.R;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

import java.util.List;

@FeignClient(value = "drarara-basedata", contextId = "iAreasClient")
public interface IAreasClient {

	String API_PREFIX = "/client/areas";

	@GetMapping(API_PREFIX + "/all")
	R<List<Areas>> getAllAreas();

	/** areas changed after updateTime ("yyyy-MM-dd HH:mm:ss"; blank: all) */
	@GetMapping(API_PREFIX + "/all-by-update-time")
	List<Areas> getAllAreasByUpdateTime(@RequestParam("updateTime") String updateTime);

	@GetMapping(API_PREFIX + "/floors")
	R<List<Floors>> getAllFloors();

	@GetMapping(API_PREFIX + "/floors-by-update-time")
	List<Floors> getAllFloorsByUpdateTime(@RequestParam("updateTime") String updateTime);

	@GetMapping(API_PREFIX + "/rooms")
	R<List<Rooms>> getAllRooms();

	@GetMapping(API_PREFIX + "/rooms-by-update-time")
	List<Rooms> getAllRoomsByUpdateTime(@RequestParam("updateTime") String updateTime);

	@GetMapping(API_PREFIX + "/by-id")
	R<Areas> getAreasById(@RequestParam("id") Long id);

	/** dormitory buildings under an area (blank: all) */
	@GetMapping(API_PREFIX + "/dorm-building")
	R<List<AreasVO>> getAllDormBuilding(@RequestParam("areaId") String areaId);

	/** dormitory buildings under an area (blank: all) changed after updateTime (blank: all) */
	@GetMapping(API_PREFIX + "/dorm-building-by-update-time")
	R<List<AreasVO>> getDormBuildingByUpdateTime(@RequestParam("areaId") String areaId, @RequestParam("updateTime") String updateTime);
}
