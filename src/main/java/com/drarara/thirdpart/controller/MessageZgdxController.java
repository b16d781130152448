/*
 * Exposes REST endpoints under /message/zgdx for message records: detail, two paging forms, save,
 * update, save-or-update, logical delete and push. The push endpoints call the service's
 * sendMessage overloads with a list of ids, one id, or no argument. The single push refuses a
 * record already marked as sent successfully. Every response is wrapped in R, either as data or as
 * a status or message built from a boolean.
 */
package com.drarara.thirdpart.controller;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.constant.ConstantMessage;
import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.drarara.thirdpart.entity.MessageZgdx;
import com.drarara.thirdpart.service.IMessageZgdxService;
import com.drarara.thirdpart.vo.MessageZgdxVO;
import com.drarara.thirdpart.wrapper.MessageZgdxWrapper;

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
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 中国电信消息记录表 控制器
 *
 */
@RestController
@AllArgsConstructor
@RequestMapping("/message/zgdx")
@Api(value = "中国电信消息记录表", tags = "中国电信信消息记录表接口")
public class MessageZgdxController extends BladeController {

	private IMessageZgdxService messageZgdxService;


	/**
	 * 中国电信消息记录表 详情
	 */
	@ApiLog("详情 中国电信消息记录表")
	@GetMapping("/detail")
	@ApiOperationSupport(order = 1)
	@ApiOperation(value = "详情", notes = "传入messageQywx")
	public R<MessageZgdxVO> detail(MessageZgdx messageZgdx) {
		// Query conditions are built from the entity fields bound from the request parameters. The
		// first matching record, or null, is converted to a view object by the wrapper.
		MessageZgdx detail = messageZgdxService.getOne(Condition.getQueryWrapper(messageZgdx));
		return R.data(MessageZgdxWrapper.build().entityVO(detail));
	}

	/**
	 * 中国电信消息记录表 分页
	 */
	@ApiLog("分页 企业微信消息记录表")
	@GetMapping("/list")
	@ApiOperationSupport(order = 2)
	@ApiOperation(value = "分页", notes = "传入messageQywx")
	public R<IPage<MessageZgdxVO>> list(MessageZgdx messageZgdx, Query query) {
		// Here the entity page is converted by the wrapper, whereas the custom page endpoint
		// returns view objects straight from the service.
		IPage<MessageZgdx> pages = messageZgdxService.page(Condition.getPage(query), Condition.getQueryWrapper(messageZgdx));
		return R.data(MessageZgdxWrapper.build().pageVO(pages));
	}


	/**
	 * 中国电信消息记录表 自定义分页
	 */
	@ApiLog("自定义分页 企业微信消息记录表")
	@GetMapping("/page")
	@ApiOperationSupport(order = 3)
	@ApiOperation(value = "分页", notes = "传入messageQywx")
	public R<IPage<MessageZgdxVO>> page(MessageZgdxVO messageZgdx, Query query) {
		// The service's own query fills the view objects, so no wrapper conversion follows.
		IPage<MessageZgdxVO> pages = messageZgdxService.selectMessageZgdxPage(Condition.getPage(query), messageZgdx);
		return R.data(pages);
	}

	/**
	 * 中国电信消息记录表 新增
	 */
	@ApiLog("新增 企业微信消息记录表")
	@PostMapping("/save")
	@ApiOperationSupport(order = 4)
	@ApiOperation(value = "新增", notes = "传入messageQywx")
	public R save(@Valid @RequestBody MessageZgdx messageZgdx) {
		// R.status turns the service's boolean into a success or failure response.
		return R.status(messageZgdxService.save(messageZgdx));
	}


	/**
	 * 中国电信消息记录表 修改
	 */
	@ApiLog("修改 企业微信消息记录表")
	@PostMapping("/update")
	@ApiOperationSupport(order = 5)
	@ApiOperation(value = "修改", notes = "传入messageQywx")
	public R update(@Valid @RequestBody MessageZgdx messageZgdx) {
		return R.status(messageZgdxService.updateById(messageZgdx));
	}


	/**
	 * 中国电信消息记录表 新增或修改
	 */
	@ApiLog("新增或修改 中国电信消息记录表")
	@PostMapping("/submit")
	@ApiOperationSupport(order = 6)
	@ApiOperation(value = "新增或修改", notes = "传入messageQywx")
	public R submit(@Valid @RequestBody MessageZgdx messageZgdx) {
		// MyBatis-Plus decides between insert and update from the entity's primary key.
		return R.status(messageZgdxService.saveOrUpdate(messageZgdx));
	}


	/**
	 * 中国电信消息记录表 删除
	 */
	@ApiLog("删除 中国电信消息记录表")
	@PostMapping("/remove")
	@ApiOperationSupport(order = 7)
	@ApiOperation(value = "逻辑删除", notes = "传入ids")
	public R remove(@ApiParam(value = "主键集合", required = true) @RequestParam String ids) {
		// The ids string is comma-separated, so "1,2,3" becomes [1, 2, 3] before records are
		// marked deleted.
		return R.status(messageZgdxService.deleteLogic(Func.toLongList(ids)));
	}

	/**
	 * 中国电信消息记录表 消息推送
	 */
	@ApiLog("消息推送 中国电信消息记录表")
	@PostMapping("/sendMessageBatch")
	@ApiOperationSupport(order = 8)
	@ApiOperation(value = "消息推送--批量推送", notes = "传入ids")
	public R sendMessageBatch(@ApiParam(value = "主键集合", required = true) @RequestParam String ids) {
		// The service result is returned as data, whereas the single push maps its boolean to a
		// message.
		return R.data(messageZgdxService.sendMessage(Func.toLongList(ids)));
	}

	/**
	 * 中国电信消息记录表 消息推送
	 */
	@ApiLog("消息推送 中国电信消息记录表")
	@PostMapping("/sendMessage")
	@ApiOperationSupport(order = 9)
	@ApiOperation(value = "消息推送--单条推送", notes = "传入id")
	public R sendMessage(@ApiParam(value = "主键集合", required = true) @RequestParam Long id) {
		MessageZgdx entity = this.messageZgdxService.getById(id);
		// Only a record that is found and has the success status is rejected. A missing id is
		// still passed to the service.
		if (entity!=null && StrUtil.equals(entity.getSendStatus(), ConstantMessage.MESSAGE_SEND_STATUS_SUCCESS)) {
			return R.fail("消息已经推送成功，不能重复推送");
		}
		// The service's boolean decides between the success message and the failure message.
		boolean b = messageZgdxService.sendMessage(id);
		if (b) {
			return R.success("消息推送成功");
		} else {
			return R.fail("消息推送失败");
		}
	}

	/**
	 * 中国电信消息记录表 消息推送
	 */
	@ApiLog("全部消息处理 中国电信消息记录表")
	@GetMapping("/sendMessageAll")
	@ApiOperationSupport(order = 9)
	@ApiOperation(value = "消息推送--全部", notes = "")
	public R sendMessageAll() {
		// The service chooses which records to push, because no ids are passed.
		return R.data(messageZgdxService.sendMessage());
	}



}
