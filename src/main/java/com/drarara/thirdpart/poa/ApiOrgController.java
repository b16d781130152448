/*
 * Serves one GET endpoint, /v1/api/org/list, that returns a tenant's departments by passing
 * tenantId to IPOAService and wrapping the list in R.data.
 */
package com.drarara.thirdpart.poa;

import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.drarara.thirdpart.poa.service.IPOAService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import lombok.AllArgsConstructor;

import org.springblade.core.tool.api.R;
import org.springblade.system.entity.Dept;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 组织结构
 *
 */
@RestController
@AllArgsConstructor
@RefreshScope
@RequestMapping("/v1/api/org")
@Api(value = "组织结构", tags = "组织结构API")
public class ApiOrgController {

	/**
	 * Injected through the Lombok-generated constructor.
	 */
	private IPOAService ipoaService;

	/**
	 * 获取组织结构列表API
	 *
	 * @return R
	 */
	@GetMapping("/list")
	@ApiOperationSupport(order = 1)
	@ApiOperation(value = "获取组织结构列表", notes = "获取组织结构列表")
	public R<List<Dept>> getOrgList(String tenantId){
		// The list holds Dept records for tenantId and is passed on without change; tenantId is
		// bound as an optional query parameter, so it can arrive as null.
		List<Dept> roleList = ipoaService.getOrgList(tenantId);
		return R.data(roleList);
	}

}
