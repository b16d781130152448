/*
 * Serves two GET endpoints under /v1/api/group that read a tenant's roles, one as a full list and
 * one as a page. Each handler passes its query parameters unchanged to IPOAService and wraps the
 * returned value with R.data, so any filtering and paging happen behind that service.
 */
package com.drarara.thirdpart.poa;

import com.alibaba.fastjson.JSONObject;
import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.drarara.thirdpart.poa.service.IPOAService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import lombok.AllArgsConstructor;

import org.springblade.core.tool.api.R;
import org.springblade.system.entity.Role;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 用户组相关操作
 *
 */
@RestController
@AllArgsConstructor
@RefreshScope
@RequestMapping("/v1/api/group")
@Api(value = "用户组", tags = "用户组API")
public class ApiGroupController {

	private IPOAService ipoaService;

	/**
	 * 获取用户组列表API
	 *
	 * @return R
	 */
	@GetMapping("/list")
	@ApiOperationSupport(order = 1)
	@ApiOperation(value = "获取用户组列表", notes = "获取用户组列表")
	public R<List<Role>> getGroupList(String tenantId){
		List<Role> roleList = ipoaService.getRoleList(tenantId);
		return R.data(roleList);
	}

	/**
	 * 获取用户组分页列表API
	 *
	 * @return R
	 */
	@GetMapping("/pagelist")
	@ApiOperationSupport(order = 2)
	@ApiOperation(value = "获取用户组分页列表", notes = "获取用户组分页列表")
	public R<JSONObject> getGroupPageList(String tenantId, int current, int size){
		// current and size are primitive ints, so Spring cannot bind a missing value to them and
		// the request must supply both; the values reach the service unchanged.
		JSONObject roleList = ipoaService.getRolePageList(tenantId, current, size);
		return R.data(roleList);
	}

}
