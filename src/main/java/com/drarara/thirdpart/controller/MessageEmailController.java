/*
 * REST endpoints under /message/email for email message records: lookup, two paged listings,
 * create, update, combined save, logical delete, and sending by id list, single id or all records.
 * Every handler requires the permissionAllV2() PreAuth expression. Each handler delegates to
 * IMessageEmailService and wraps the result in R. Entities become VOs through MessageEmailWrapper
 * except in the custom page, where the service returns VOs. The single-id send is the only handler
 * with logic of its own: it reads the record first and rejects it if its send status already
 * equals the success constant.
 */
package com.drarara.thirdpart.controller;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.constant.ConstantMessage;
import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.drarara.thirdpart.entity.MessageEmail;
import com.drarara.thirdpart.service.IMessageEmailService;
import com.drarara.thirdpart.vo.MessageEmailVO;
import com.drarara.thirdpart.wrapper.MessageEmailWrapper;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.validation.Valid;

import lombok.AllArgsConstructor;

import org.springblade.core.boot.ctrl.BladeController;
import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.mp.support.Condition;
import org.springblade.core.mp.support.Query;
import org.springblade.core.secure.annotation.PreAuth;
import org.springblade.core.tool.api.R;
import org.springblade.core.tool.utils.Func;
import org.springframework.web.bind.annotation.GetMapping;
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
@RequestMapping("/message/email")
@Api(value = "邮箱消息记录表", tags = "邮箱消息记录表接口")
public class MessageEmailController extends BladeController {

	/**
	 * This is filled through the Lombok-generated constructor and is the only collaborator of
	 * every handler.
	 */
	private IMessageEmailService messageEmailService;

	/**
	 * 详情
	 */
	@PreAuth("permissionAllV2()")
	@ApiLog("详情 邮箱消息记录表")
	@GetMapping("/detail")
	@ApiOperationSupport(order = 1)
	@ApiOperation(value = "详情", notes = "传入messageEmail")
	public R<MessageEmailVO> detail(MessageEmail messageEmail) {
		// The bound request fields act as the filter. MyBatis-Plus getOne throws when more than
		// one row matches rather than returning the first.
		MessageEmail detail = messageEmailService.getOne(Condition.getQueryWrapper(messageEmail));
		return R.data(MessageEmailWrapper.build().entityVO(detail));
	}

	/**
	 * 分页
	 */
	@PreAuth("permissionAllV2()")
	@ApiLog("分页 邮箱消息记录表")
	@GetMapping("/list")
	@ApiOperationSupport(order = 2)
	@ApiOperation(value = "分页", notes = "传入messageEmail")
	public R<IPage<MessageEmailVO>> list(MessageEmail messageEmail, Query query) {
		// This is generic framework paging. Condition.getPage reads the paging parameters, and the
		// bound entity's fields become the query conditions.
		IPage<MessageEmail> pages = messageEmailService.page(Condition.getPage(query), Condition.getQueryWrapper(messageEmail));
		// pageVO converts each record on the page to a VO and keeps the totals.
		return R.data(MessageEmailWrapper.build().pageVO(pages));
	}

	/**
	 * 自定义分页
	 */
	@PreAuth("permissionAllV2()")
	@ApiLog("自定义分页 邮箱消息记录表")
	@GetMapping("/page")
	@ApiOperationSupport(order = 3)
	@ApiOperation(value = "分页", notes = "传入messageEmail")
	public R<IPage<MessageEmailVO>> page(MessageEmailVO messageEmail, Query query) {
		// Filtering here is the service's own query using the VO as criteria, and its result is
		// already a page of VOs.
		IPage<MessageEmailVO> pages = messageEmailService.selectMessageEmailPage(Condition.getPage(query), messageEmail);
		return R.data(pages);
	}

	/**
	 * 新增
	 */
	@PreAuth("permissionAllV2()")
	@ApiLog("新增 邮箱消息记录表")
	@PostMapping("/save")
	@ApiOperationSupport(order = 4)
	@ApiOperation(value = "新增", notes = "传入messageEmail")
	public R save(@Valid @RequestBody MessageEmail messageEmail) {
		return R.status(messageEmailService.save(messageEmail));
	}

	/**
	 * 修改
	 */
	@PreAuth("permissionAllV2()")
	@ApiLog("修改 邮箱消息记录表")
	@PostMapping("/update")
	@ApiOperationSupport(order = 5)
	@ApiOperation(value = "修改", notes = "传入messageEmail")
	public R update(@Valid @RequestBody MessageEmail messageEmail) {
		// The row to change is chosen by the id in the body. The update's boolean outcome becomes
		// the status.
		return R.status(messageEmailService.updateById(messageEmail));
	}

	/**
	 * 新增或修改
	 */
	@PreAuth("permissionAllV2()")
	@ApiLog("新增或修改 邮箱消息记录表")
	@PostMapping("/submit")
	@ApiOperationSupport(order = 6)
	@ApiOperation(value = "新增或修改", notes = "传入messageEmail")
	public R submit(@Valid @RequestBody MessageEmail messageEmail) {
		// saveOrUpdate decides between insert and update from the record's id.
		return R.status(messageEmailService.saveOrUpdate(messageEmail));
	}


	/**
	 * 删除
	 */
	@PreAuth("permissionAllV2()")
	@ApiLog("删除 邮箱消息记录表")
	@PostMapping("/remove")
	@ApiOperationSupport(order = 7)
	@ApiOperation(value = "逻辑删除", notes = "传入ids")
	public R remove(@ApiParam(value = "主键集合", required = true) @RequestParam String ids) {
		// A comma-separated id string such as "5,8" is parsed into [5, 8], and those rows are
		// marked deleted.
		return R.status(messageEmailService.deleteLogic(Func.toLongList(ids)));
	}

	/**
	 * 批量推送
	 */
	@PreAuth("permissionAllV2()")
	@ApiLog("消息推送 邮箱消息记录表")
	@PostMapping("/sendMessageBatch")
	@ApiOperationSupport(order = 8)
	@ApiOperation(value = "消息推送--批量推送", notes = "传入ids")
	public R sendMessageBatch(@ApiParam(value = "主键集合", required = true) @RequestParam String ids) {
		// The batch send's return value goes back as data, so the caller sees whatever the service
		// reports, not just success or failure.
		return R.data(messageEmailService.sendMessage(Func.toLongList(ids)));
	}

	/**
	 * 单条推送，已推送成功的消息不再重复推送
	 */
	@PreAuth("permissionAllV2()")
	@ApiLog("消息推送 邮箱消息记录表")
	@PostMapping("/sendMessage")
	@ApiOperationSupport(order = 9)
	@ApiOperation(value = "消息推送--单条推送", notes = "传入id")
	public R sendMessage(@ApiParam(value = "主键集合", required = true) @RequestParam Long id) {
		MessageEmail entity=messageEmailService.getById(id);
		// A null entity skips this guard, so an unknown id still goes on to the service. Only a
		// record already marked with the success status is refused.
		if (entity!=null&&StrUtil.equals(entity.getSendStatus(),ConstantMessage.MESSAGE_SEND_STATUS_SUCCESS)){
			return R.fail("消息已经推送成功，不能重复推送");
		}
		// The outcome depends only on the boolean from the service. A true result gives a success
		// message, and a false one gives a failure message.
		boolean success = messageEmailService.sendMessage(id);
		if (success) {
			return R.success("消息推送成功");
		} else {
			return R.fail("消息推送失败");
		}
	}

	/**
	 * 全部推送
	 */
	@PreAuth("permissionAllV2()")
	@ApiLog("全部消息推送 邮箱消息记录表")
	@GetMapping("/sendMessageAll")
	@ApiOperationSupport(order = 9)
	@ApiOperation(value = "消息推送--全部", notes = "")
	public R sendMessageAll() {
		// The parameterless sendMessage overload covers every record, and its result is returned
		// as data.
		return R.data(messageEmailService.sendMessage());
	}


}
