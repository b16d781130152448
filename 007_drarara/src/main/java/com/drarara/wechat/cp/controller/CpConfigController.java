/*
 * Exposes HTTP endpoints to query, create, update and delete enterprise WeChat configuration
 * records through ICpConfigService. The three read endpoints filter or page using the
 * request-bound object. The three write endpoints each call initServices on the WeChat
 * configuration bean, but only after the database write reports success, so the bean is
 * re-initialised after the stored rows change. Responses are wrapped in R, with writes returning
 * only a success flag.
 */
package com.drarara.wechat.cp.controller;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.drarara.wechat.cp.config.WxCpConfiguration;
import com.drarara.wechat.cp.entity.CpConfig;
import com.drarara.wechat.cp.service.ICpConfigService;
import com.drarara.wechat.cp.vo.CpConfigVO;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.validation.Valid;

import org.springblade.core.boot.ctrl.BladeController;
import org.springblade.core.mp.support.Condition;
import org.springblade.core.mp.support.Query;
import org.springblade.core.tool.api.R;
import org.springblade.core.tool.utils.DateUtil;
import org.springblade.core.tool.utils.Func;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 控制器
 *
 */
@RestController
@RequestMapping("/cpconfig")
@Api(value = "企业微信配置", tags = "企业微信配置接口")
public class CpConfigController extends BladeController {

	/**
	 * Persistence service for configuration rows, assigned once by the constructor.
	 */
	private ICpConfigService cpConfigService;

	/**
	 * wx服务配置类
	 */
	private final WxCpConfiguration wxCpConfiguration;

	/**
	 * 详情
	 */
	@GetMapping("/detail")
	@ApiOperationSupport(order = 1)
	@ApiOperation(value = "详情", notes = "传入cpConfig")
	public R<CpConfig> detail(CpConfig cpConfig) {
		// Builds the query from the fields bound from the request, so an empty request matches
		// every row; with MyBatis-Plus's default getOne, more than one match raises an error
		// rather than picking a row.
		CpConfig detail = cpConfigService.getOne(Condition.getQueryWrapper(cpConfig));
		return R.data(detail);
	}

	/**
	 * 分页 
	 */
	@GetMapping("/list")
	@ApiOperationSupport(order = 2)
	@ApiOperation(value = "分页", notes = "传入cpConfig")
	public R<IPage<CpConfig>> list(CpConfig cpConfig, Query query) {
		// Condition.getPage turns the paging parameters in query into a page object; the filter
		// comes from the request-bound fields as in detail.
		IPage<CpConfig> pages = cpConfigService.page(Condition.getPage(query), Condition.getQueryWrapper(cpConfig));
		return R.data(pages);
	}

	/**
	 * 自定义分页 
	 */
	@GetMapping("/page")
	@ApiOperationSupport(order = 3)
	@ApiOperation(value = "分页", notes = "传入cpConfig")
	public R<IPage<CpConfigVO>> page(CpConfigVO cpConfig, Query query) {
		// Filtering here is decided by the service's own selectCpConfigPage query rather than a
		// generic wrapper.
		IPage<CpConfigVO> pages = cpConfigService.selectCpConfigPage(Condition.getPage(query), cpConfig);
		return R.data(pages);
	}

	/**
	 * 新增 
	 */
	@PostMapping("/save")
	@ApiOperationSupport(order = 4)
	@ApiOperation(value = "新增", notes = "传入cpConfig")
	public R save(@Valid @RequestBody CpConfig cpConfig) {
		// Creator and time are set on the server, overwriting anything sent in the body, and
		// enabled is forced to 1 so every new record starts enabled.
		cpConfig.setCreateUser(getUser().getUserId());
		cpConfig.setCreateTime(DateUtil.now());
		cpConfig.setEnabled(1);
		boolean flag = cpConfigService.save(cpConfig);
		if(flag){
			// Re-initialise only on a successful save, so a failed insert leaves the configuration
			// bean as it was.
			wxCpConfiguration.initServices();
		}
		return R.status(flag);
	}

	/**
	 * 修改 
	 */
	@PostMapping("/update")
	@ApiOperationSupport(order = 5)
	@ApiOperation(value = "修改", notes = "传入cpConfig")
	public R update(@Valid @RequestBody CpConfig cpConfig) {
		// Only update audit fields are stamped; enabled keeps whatever the body carries.
		cpConfig.setUpdateUser(getUser().getUserId());
		cpConfig.setUpdateTime(DateUtil.now());
		boolean flag = cpConfigService.updateById(cpConfig);
		if(flag){
			wxCpConfiguration.initServices();
		}
		return R.status(flag);
	}


	/**
	 * 删除 
	 */
	@PostMapping("/remove")
	@ApiOperationSupport(order = 8)
	@ApiOperation(value = "删除", notes = "传入ids")
	public R remove(@ApiParam(value = "主键集合", required = true) @RequestParam String ids) {
		// ids is a comma-separated string, e.g. "3,7" becomes [3, 7] before the batch delete.
		boolean flag = cpConfigService.removeByIds(Func.toLongList(ids));
		if(flag){
			wxCpConfiguration.initServices();
		}
		return R.status(flag);
	}

	/**
	 * Constructor injection supplies both collaborators; the configuration bean is final and
	 * cannot be swapped later.
	 */
	public CpConfigController(final ICpConfigService cpConfigService, final WxCpConfiguration wxCpConfiguration) {
		this.cpConfigService = cpConfigService;
		this.wxCpConfiguration = wxCpConfiguration;
	}

}
