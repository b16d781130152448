/*
 * REST endpoints for querying, paging and maintaining CpConfig rows for WeChat Work, each
 * delegating persistence to ICpConfigService. Lookups build query conditions from the non-null
 * fields of the bound request object, and paging wraps the Query parameters into a page. Each
 * write (save, update, remove) calls initServices on the injected WxCpConfiguration, but only
 * after the database call reports success, so a failed write leaves that configuration untouched.
 * Every endpoint is guarded by the class-level PreAuth rule.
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

import lombok.AllArgsConstructor;

import org.springblade.core.boot.ctrl.BladeController;
import org.springblade.core.mp.support.Condition;
import org.springblade.core.mp.support.Query;
import org.springblade.core.secure.annotation.PreAuth;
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
 * 企业微信配置
 **/
@RestController
@RequestMapping("/cpconfig")
@AllArgsConstructor
@PreAuth("permissionAll()")
@Api(value = "企业微信配置", tags = "企业微信配置接口")
public class CpConfigController extends BladeController{
    /**
     * Lombok's AllArgsConstructor takes every non-static field, so this non-final field is
     * constructor-injected just like the final one below.
     */
    private ICpConfigService cpConfigService;
    private final WxCpConfiguration wxCpConfiguration;

    /**
     * 详情
     */
    @GetMapping("/detail")
    @ApiOperationSupport(order = 1)
    @ApiOperation(value = "详情", notes = "传入cpConfig")
    public R<CpConfig> detail(CpConfig cpConfig) {
        // The request parameters bind into a CpConfig and become equality conditions, so the
        // caller picks the row by any combination of its fields rather than only by id.
        CpConfig detail = cpConfigService.getOne(Condition.getQueryWrapper(cpConfig));
        return R.data(detail);
    }

    /**
     * 分页 企业微信配置
     */
    @GetMapping("/list")
    @ApiOperationSupport(order = 2)
    @ApiOperation(value = "分页", notes = "传入cpConfig")
    public R<IPage<CpConfig>> list(CpConfig cpConfig, Query query) {
        IPage<CpConfig> pages = cpConfigService.page(Condition.getPage(query), Condition.getQueryWrapper(cpConfig));
        return R.data(pages);
    }

    /**
     * 分页 企业微信配置
     */
    @GetMapping("/page")
    @ApiOperationSupport(order = 3)
    @ApiOperation(value = "分页", notes = "传入cpConfig")
    public R<IPage<CpConfigVO>> page(CpConfigVO cpConfig, Query query) {
        // Unlike list, paging goes through a service-level query that takes the VO directly and
        // returns VO rows.
        IPage<CpConfigVO> pages = cpConfigService.selectCpConfigPage(Condition.getPage(query), cpConfig);
        return R.data(pages);
    }

    /**
     * 新增 企业微信配置
     */
    @PostMapping("/save")
    @ApiOperationSupport(order = 4)
    @ApiOperation(value = "新增", notes = "传入cpConfig")
    public R save(@Valid @RequestBody CpConfig cpConfig) {
        // Creator and creation time come from the logged-in user and the server clock, overriding
        // whatever the request body carried.
        cpConfig.setCreateUser(getUser().getUserId());
        cpConfig.setCreateTime(DateUtil.now());
        // New configurations always start enabled, whatever value the client sent.
        cpConfig.setEnabled(1);
        boolean flag = cpConfigService.save(cpConfig);
        // initServices runs only when the insert reported success.
        if (flag){
            wxCpConfiguration.initServices();
        }
        return R.status(flag);
    }

    /**
     * 修改 企业微信配置
     */
    @PostMapping("/update")
    @ApiOperationSupport(order = 5)
    @ApiOperation(value = "修改", notes = "传入cpConfig")
    public R update(@Valid @RequestBody CpConfig cpConfig) {
        cpConfig.setUpdateUser(getUser().getUserId());
        cpConfig.setUpdateTime(DateUtil.now());
		// The row to change is chosen by the id inside the body, so an update without an id
		// matches nothing and returns a failed status.
		boolean flag = cpConfigService.updateById(cpConfig);
		if (flag){
		    wxCpConfiguration.initServices();
        }
        return R.status(flag);
    }


    /**
     * 删除 企业微信配置
     */
    @PostMapping("/remove")
    @ApiOperationSupport(order = 8)
    @ApiOperation(value = "删除", notes = "传入ids")
    public R remove(@ApiParam(value = "主键集合", required = true) @RequestParam String ids) {
        // ids is a comma-separated string, e.g. "3,7" becomes [3, 7] before the batch delete.
        boolean flag = cpConfigService.removeByIds(Func.toLongList(ids));
        if (flag){
            wxCpConfiguration.initServices();
        }
        return R.status(flag);
    }

}
