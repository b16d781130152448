/*
 * Exposes HTTP endpoints under /confignew for third-party integration configuration records, and
 * each endpoint hands its work to IConfigNewService. Detail and list filter by the non-null fields
 * bound from request parameters and convert results with ConfigNewWrapper. The page endpoint
 * returns view objects that the service builds. Writes return a status response from the service's
 * boolean result, and submit and enable use service methods of their own.
 */
package com.drarara.thirdpart.controller;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.drarara.thirdpart.entity.ConfigNew;
import com.drarara.thirdpart.service.IConfigNewService;
import com.drarara.thirdpart.vo.ConfigNewVO;
import com.drarara.thirdpart.wrapper.ConfigNewWrapper;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.validation.Valid;

import lombok.AllArgsConstructor;

import org.springblade.core.boot.ctrl.BladeController;
import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.mp.support.Condition;
import org.springblade.core.mp.support.Query;
import org.springblade.core.tool.api.R;
import org.springblade.core.tool.utils.Func;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 第三方对接配置表 控制器
 *
 */
@RestController
@RequestMapping("/confignew")
@AllArgsConstructor
@Api(value = "第三方对接配置表", tags = "第三方对接配置表接口")
public class ConfigNewController extends BladeController {

	/**
	 * Set by the constructor Lombok generates, and used by every endpoint.
	 */
	private IConfigNewService configNewService;

	/**
	 * 详情
	 */
	@GetMapping("/detail")
	@ApiOperationSupport(order = 1)
	@ApiOperation(value = "详情", notes = "传入configNew")
	@ApiLog("详情 第三方对接配置表")
	public R<ConfigNewVO> detail(ConfigNew configNew) {
		// The entity bound from query parameters serves as the filter. Each non-null field becomes
		// an equality condition, and getOne expects at most one match.
		ConfigNew detail = configNewService.getOne(Condition.getQueryWrapper(configNew));
		return R.data(ConfigNewWrapper.build().entityVO(detail));
	}

	/**
	 * 分页
	 */
	@GetMapping("/list")
	@ApiOperationSupport(order = 2)
	@ApiOperation(value = "分页", notes = "传入configNew")
	@ApiLog("分页 第三方对接配置表")
	public R<IPage<ConfigNewVO>> list(ConfigNew configNew, Query query) {
		// For example, current=2&size=10 in Query selects the second page of ten rows after the
		// same field filter is applied.
		IPage<ConfigNew> pages = configNewService.page(Condition.getPage(query), Condition.getQueryWrapper(configNew));
		return R.data(ConfigNewWrapper.build().pageVO(pages));
	}

	/**
	 * 自定义分页
	 */
	@GetMapping("/page")
	@ApiOperationSupport(order = 3)
	@ApiOperation(value = "分页", notes = "传入configNew")
	@ApiLog("自定义分页 第三方对接配置表")
	public R<IPage<ConfigNewVO>> page(ConfigNewVO configNew, Query query) {
		// No wrapper conversion is needed, because the service already returns pages of
		// ConfigNewVO.
		IPage<ConfigNewVO> pages = configNewService.selectConfigNewPage(Condition.getPage(query), configNew);
		return R.data(pages);
	}

	/**
	 * 新增
	 */
	@PostMapping("/save")
	@ApiOperationSupport(order = 4)
	@ApiOperation(value = "新增", notes = "传入configNew")
	@ApiLog("新增 第三方对接配置表")
	public R save(@Valid @RequestBody ConfigNew configNew) {
		// @Valid checks the body first. The service then reports success as a boolean, which
		// R.status turns into the response status.
		return R.status(configNewService.save(configNew));
	}

	/**
	 * 修改
	 */
	@PostMapping("/update")
	@ApiOperationSupport(order = 5)
	@ApiOperation(value = "修改", notes = "传入configNew")
	@ApiLog("修改 第三方对接配置表")
	public R update(@Valid @RequestBody ConfigNew configNew) {
		// Needs the primary key in the body to find the row to update.
		return R.status(configNewService.updateById(configNew));
	}

	/**
	 * 新增或修改
	 */
	@PostMapping("/submit")
	@ApiOperationSupport(order = 6)
	@ApiOperation(value = "新增或修改", notes = "传入configNew")
	@ApiLog("新增或修改 第三方对接配置表")
	public R submit(@Valid @RequestBody ConfigNew configNew) {
		// Delegates to saveOrUpdateConfigNew rather than to the generic saveOrUpdate.
		return R.status(configNewService.saveOrUpdateConfigNew(configNew));
	}

	
	/**
	 * 删除
	 */
	@PostMapping("/remove")
	@ApiOperationSupport(order = 7)
	@ApiOperation(value = "逻辑删除", notes = "传入ids")
	@ApiLog("删除 第三方对接配置表")
	public R remove(@ApiParam(value = "主键集合", required = true) @RequestParam String ids) {
		// Func.toLongList splits the comma-separated ids, so 4,7 becomes [4, 7], and those rows
		// are deleted logically.
		return R.status(configNewService.deleteLogic(Func.toLongList(ids)));
	}


	/**
	 * 批量启用不启用
	 */
	@PostMapping("/enable/{yesNo}")
	@ApiOperationSupport(order = 7)
	@ApiOperation(value = "批量启用不启用", notes = "传入ids")
	@ApiLog("批量启用不启用  第三方对接配置表")
	public R enable(@ApiParam(value = "主键集合", required = true) @RequestParam String ids, @PathVariable String yesNo) {
		// Parses ids the same way as remove. yesNo is passed on unchanged, and updateEnable
		// decides what it means.
		return R.status(configNewService.updateEnable(Func.toLongList(ids), yesNo));
	}
}
