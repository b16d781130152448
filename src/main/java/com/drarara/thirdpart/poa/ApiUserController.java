/*
 * Serves three GET endpoints under /v1/api/user that read user data for a tenant: a page of users
 * matched by account and name, one user found by account, and a page of users chosen by department
 * or role. Each handler forwards its query parameters to IPOAService unchanged and wraps the
 * result with R.data.
 */
package com.drarara.thirdpart.poa;

import com.alibaba.fastjson.JSONObject;
import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.drarara.thirdpart.poa.service.IPOAService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import lombok.AllArgsConstructor;

import org.springblade.core.tool.api.R;
import org.springblade.system.user.vo.UserVO;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 用户信息相关
 *
 */
@RestController
@AllArgsConstructor
@RefreshScope
@RequestMapping("/v1/api/user")
@Api(value = "用户信息", tags = "用户信息API")
public class ApiUserController {

	/**
	 * Constructor-injected by Lombok and shared by all three handlers.
	 */
	private IPOAService ipoaService;

	/**
	 * 获取用户列表分页列表API
	 *
	 * @return R
	 */
	@GetMapping("/list")
	@ApiOperationSupport(order = 1)
	@ApiOperation(value = "获取用户列表", notes = "获取用户列表")
	public R<JSONObject> getUserList(String account, String name, String tenantId, int current, int size){
		// Paging values come from primitive int parameters, so the request must carry both current
		// and size.
		JSONObject userList = ipoaService.userPageList(account, name, tenantId, current, size);
		return R.data(userList);
	}

	@GetMapping("/getByAccount")
	@ApiOperationSupport(order = 2)
	@ApiOperation(value = "根据账号获取用户信息", notes = "根据账号获取用户信息")
	@ApiImplicitParams({
		// These entries describe the parameters in the generated API docs; the plain String method
		// parameters themselves are bound without a required check.
		@ApiImplicitParam(name = "tenantId", value = "租户", paramType = "query", dataType = "string", required = true),
		@ApiImplicitParam(name = "account", value = "账号", paramType = "query", dataType = "string", required = true)
	})
	public R getUserByAccountName(String tenantId, String account){
		UserVO userVO = new UserVO();
		// The response carries whatever the service returns for this tenant and account, passed
		// through as is.
		userVO = ipoaService.getUserByAccountName(tenantId, account);
		return R.data(userVO);
	}

	/**
	 * 根据角色或部门查询人员
	 *
	 * @return R
	 */
	@GetMapping("/listBy")
	@ApiOperationSupport(order = 3)
	@ApiOperation(value = "根据角色或部门查询人员列表", notes = "根据角色或部门查询人员列表")
	public R<JSONObject> getUserPagelistByOR(String deptId, String roleId, String tenantId, int current, int size){
		// deptId and roleId are both optional Strings here; they go to the service together with
		// the tenant and paging values.
		JSONObject userList = ipoaService.getUserPagelistByOR(deptId, roleId, tenantId, current, size);
		return R.data(userList);
	}
}
