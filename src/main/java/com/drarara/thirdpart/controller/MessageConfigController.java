/*
 * Admin endpoints under /message/config for message configuration records: lookup, two paged
 * listings, create, update, combined save, logical delete, a list of enabled configurations, and
 * bulk enable or disable. Every handler is gated by the permissionAllV2() PreAuth expression, and
 * the read handlers also carry ApiEncryptAes for app and web clients. Handlers pass straight to
 * IMessageConfigService and wrap results in R. MessageConfigWrapper turns entities into VOs where
 * the service returns entities.
 */
package com.drarara.thirdpart.controller;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.drarara.thirdpart.entity.MessageConfig;
import com.drarara.thirdpart.service.IMessageConfigService;
import com.drarara.thirdpart.vo.MessageConfigVO;
import com.drarara.thirdpart.wrapper.MessageConfigWrapper;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.validation.Valid;

import lombok.AllArgsConstructor;

import org.springblade.core.api.crypto.annotation.encrypt.ApiEncryptAes;
import org.springblade.core.boot.ctrl.BladeController;
import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.mp.support.Condition;
import org.springblade.core.mp.support.Query;
import org.springblade.core.secure.annotation.PreAuth;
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
 * 控制器
 */
@RestController
@AllArgsConstructor
@RequestMapping("/message/config")
@Api(value = "", tags = "接口")
public class MessageConfigController extends BladeController {

	private IMessageConfigService messageConfigService;

	/**
	 * 详情
	 */
	@ApiLog("详情 ")
	@GetMapping("/detail")
	@ApiOperationSupport(order = 1)
	@ApiOperation(value = "详情", notes = "传入messageConfig")
	@PreAuth("permissionAllV2()")
	@ApiEncryptAes(encryptFLag = "app,web")
	public R<MessageConfigVO> detail(MessageConfig messageConfig) {
		// The fields bound from the request form the filter. If more than one configuration
		// matches, getOne throws instead of picking one.
		MessageConfig detail = messageConfigService.getOne(Condition.getQueryWrapper(messageConfig));
		return R.data(MessageConfigWrapper.build().entityVO(detail));
	}

	/**
	 * 分页
	 */
	@ApiLog("分页 ")
	@GetMapping("/list")
	@ApiOperationSupport(order = 2)
	@ApiOperation(value = "分页", notes = "传入messageConfig")
	@PreAuth("permissionAllV2()")
	@ApiEncryptAes(encryptFLag = "app,web")
	public R<IPage<MessageConfigVO>> list(MessageConfig messageConfig, Query query) {
		// This is the framework's generic paging, with the bound entity's fields supplying the
		// conditions.
		IPage<MessageConfig> pages = messageConfigService.page(Condition.getPage(query), Condition.getQueryWrapper(messageConfig));
		// pageVO maps every entity on the page to a VO while keeping the page totals and size.
		return R.data(MessageConfigWrapper.build().pageVO(pages));
	}

	/**
	 * 自定义分页
	 */
	@ApiLog("自定义分页 ")
	@GetMapping("/page")
	@ApiOperationSupport(order = 3)
	@ApiOperation(value = "分页", notes = "传入messageConfig")
	@PreAuth("permissionAllV2()")
	@ApiEncryptAes(encryptFLag = "app,web")
	public R<IPage<MessageConfigVO>> page(MessageConfigVO messageConfig, Query query) {
		// Unlike list, this filters through the service's own query with the VO as criteria, and
		// it returns VOs directly.
		IPage<MessageConfigVO> pages = messageConfigService.selectMessageConfigPage(Condition.getPage(query), messageConfig);
		return R.data(pages);
	}

	/**
	 * 新增
	 */
	@ApiLog("新增 ")
	@PostMapping("/save")
	@ApiOperationSupport(order = 4)
	@ApiOperation(value = "新增", notes = "传入messageConfig")
	@PreAuth("permissionAllV2()")
	public R save(@Valid @RequestBody MessageConfig messageConfig) {
		return R.status(messageConfigService.save(messageConfig));
	}

	/**
	 * 修改
	 */
	@ApiLog("修改 ")
	@PostMapping("/update")
	@ApiOperationSupport(order = 5)
	@ApiOperation(value = "修改", notes = "传入messageConfig")
	@PreAuth("permissionAllV2()")
	public R update(@Valid @RequestBody MessageConfig messageConfig) {
		// The id in the body selects the row to change, and the boolean result of the update
		// becomes the status.
		return R.status(messageConfigService.updateById(messageConfig));
	}

	/**
	 * 新增或修改
	 */
	@ApiLog("新增或修改 ")
	@PostMapping("/submit")
	@ApiOperationSupport(order = 6)
	@ApiOperation(value = "新增或修改", notes = "传入messageConfig")
	@PreAuth("permissionAllV2()")
	public R submit(@Valid @RequestBody MessageConfig messageConfig) {
		// This uses saveOrUpdateConfigNew instead of the framework's generic saveOrUpdate, which
		// the save and update handlers rely on.
		return R.status(messageConfigService.saveOrUpdateConfigNew(messageConfig));
	}

	/**
	 * 删除
	 */
	@ApiLog("删除 ")
	@PostMapping("/remove")
	@ApiOperationSupport(order = 7)
	@ApiOperation(value = "逻辑删除", notes = "传入ids")
	@PreAuth("permissionAllV2()")
	public R remove(@ApiParam(value = "主键集合", required = true) @RequestParam String ids) {
		// A comma-separated id string such as "4,9" is parsed into [4, 9] before those rows are
		// logically deleted.
		return R.status(messageConfigService.deleteLogic(Func.toLongList(ids)));
	}

	/**
	 * 获取已开启的消息配置
	 */
	@ApiLog("获取已开启的消息配置 ")
	@GetMapping("/getMessageConfigList")
	@ApiOperationSupport(order = 7)
	@ApiOperation(value = "获取已开启的消息配置", notes = "获取已开启的消息配置")
	@PreAuth("permissionAllV2()")
	@ApiEncryptAes(encryptFLag = "app,web")
	public R getMessageConfigList(MessageConfig messageConfig) {
		// The bound entity is passed to getMessageTypeList as criteria, and the list it returns
		// goes back as data.
		return R.data(messageConfigService.getMessageTypeList(messageConfig));
	}

	/**
	 * 批量启用不启用
	 */
	@ApiLog("批量启用不启用  消息配置")
	@PostMapping("/enable/{yesNo}")
	@ApiOperationSupport(order = 7)
	@ApiOperation(value = "批量启用不启用", notes = "传入ids")
	@PreAuth("permissionAllV2()")
	public R enable(@ApiParam(value = "主键集合", required = true) @RequestParam String ids, @PathVariable String yesNo) {
		// yesNo comes from the path and is handed unchanged to updateEnable along with the parsed
		// ids. For example, /enable/{value}?ids=1,2 applies that value to rows 1 and 2.
		return R.status(messageConfigService.updateEnable(Func.toLongList(ids), yesNo));
	}


}
