/*
 * Stand-in for the SpringBlade system Feign client ISysClient (blade-system-api / blade-user-api are not served):
 * params, roles, API scopes and departments of the system service. Served by stubs/PlatformServer.java or the real blade-system.
 */
package org.springblade.system.feign;

import com.alibaba.fastjson.JSONObject;
import org.springblade.core.tool.api.R;
import org.springblade.system.entity.Dept;
import org.springblade.system.entity.Param;
import org.springblade.system.entity.Role;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

import java.util.List;

/**
 * Feign client to the blade-system service, bound to paths under /client; each call returns an R
 * envelope whose data the callers read.
 */
@FeignClient(value = "blade-system", contextId = "iSysClient")
public interface ISysClient {

	String API_PREFIX = "/client";

	@GetMapping(API_PREFIX + "/param/value")
	R<String> getParamValue(@RequestParam("paramKey") String paramKey);

	@PostMapping(API_PREFIX + "/param/submit")
	R<Boolean> saveOrUpdateParam(@RequestBody Param param);

	@GetMapping(API_PREFIX + "/role/list")
	R<List<Role>> getRoleList(@RequestParam("tenantId") String tenantId);

	@GetMapping(API_PREFIX + "/role/page")
	R<JSONObject> getRolePageList(@RequestParam("tenantId") String tenantId, @RequestParam("current") int current, @RequestParam("size") int size);

	@GetMapping(API_PREFIX + "/role/id-by-alias")
	R<String> getRoleIdByAlias(@RequestParam("roleAlias") String roleAlias);

	@GetMapping(API_PREFIX + "/role/names")
	R<List<String>> getRoleNames(@RequestParam("roleIds") String roleIds);

	@GetMapping(API_PREFIX + "/scope/api-paths")
	R<List<String>> getApiScopePaths(@RequestParam("roleIds") String roleIds);

	@GetMapping(API_PREFIX + "/dept/list")
	R<List<Dept>> getDeptListByTenantId(@RequestParam(value = "parentId", required = false) String parentId, @RequestParam("tenantId") String tenantId);
}
