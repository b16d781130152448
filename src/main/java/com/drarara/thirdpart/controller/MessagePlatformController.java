/*
 * Exposes HTTP endpoints under /message/platform for the 门户v6 message records: lookup by example,
 * paging, create, update, logical delete and push. Every handler delegates to the injected
 * IMessagePlatformService and wraps the outcome in a SpringBlade R response. The /detail and /list
 * reads convert entities through MessagePlatfromWrapper, while /page gets view objects straight
 * from a custom service query. The single-record push reads the stored send status first and
 * refuses a record already marked successful before the service is called.
 */
package com.drarara.thirdpart.controller;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.constant.ConstantMessage;
import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.drarara.thirdpart.entity.MessagePlatform;
import com.drarara.thirdpart.service.IMessagePlatformService;
import com.drarara.thirdpart.vo.MessagePlatformVO;
import com.drarara.thirdpart.wrapper.MessagePlatfromWrapper;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.validation.Valid;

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
 * 门户v6消息记录表 控制器
 *
 */
@RestController
@RequestMapping("/message/platform")
@Api(value = "门户v6消息记录表", tags = "门户v6消息记录表接口")
public class MessagePlatformController extends BladeController {

	/**
	 * Set once by the constructor and shared by every handler; nothing reassigns it.
	 */
	private IMessagePlatformService messagePlatformService;

	/**
	 * 详情
	 */
	@ApiLog("详情 门户v6消息记录表")
	@GetMapping("/detail")
	@ApiOperationSupport(order = 1)
	@ApiOperation(value = "详情", notes = "传入messagePlatfrom")
	public R<MessagePlatformVO> detail(MessagePlatform messagePlatform) {
		// Request parameters bind onto the entity, and the query wrapper matches on its non-null
		// fields. With the MyBatis-Plus default getOne, more than one matching row raises an error
		// rather than returning the first.
		MessagePlatform detail = messagePlatformService.getOne(Condition.getQueryWrapper(messagePlatform));
		return R.data(MessagePlatfromWrapper.build().entityVO(detail));
	}

	/**
	 * 列表
	 */
	@ApiLog("分页 门户v6消息记录表")
	@GetMapping("/list")
	@ApiOperationSupport(order = 2)
	@ApiOperation(value = "分页", notes = "传入messagePlatfrom")
	public R<IPage<MessagePlatformVO>> list(MessagePlatform messagePlatform, Query query) {
		// Condition.getPage turns the paging fields of Query (current page, size, sort) into a
		// MyBatis-Plus page. pageVO converts each record and keeps the page totals.
		IPage<MessagePlatform> pages = messagePlatformService.page(Condition.getPage(query), Condition.getQueryWrapper(messagePlatform));
		return R.data(MessagePlatfromWrapper.build().pageVO(pages));
	}

	/**
	 * 自定义分页
	 */
	@ApiLog("自定义分页 门户v6消息记录表")
	@GetMapping("/page")
	@ApiOperationSupport(order = 3)
	@ApiOperation(value = "分页", notes = "传入messagePlatfrom")
	public R<IPage<MessagePlatformVO>> page(MessagePlatformVO messagePlatfrom, Query query) {
		// Unlike /list, the filter is a view object passed directly to the custom service query,
		// and the page already holds view objects, so no wrapper step follows.
		IPage<MessagePlatformVO> pages = messagePlatformService.selectMessagePlatformPage(Condition.getPage(query), messagePlatfrom);
		return R.data(pages);
	}

	/**
	 * 新增
	 */
	@ApiLog("新增 门户v6消息记录表")
	@PostMapping("/save")
	@ApiOperationSupport(order = 4)
	@ApiOperation(value = "新增", notes = "传入messagePlatfrom")
	public R save(@Valid @RequestBody MessagePlatform messagePlatform) {
		// @Valid runs bean validation on the JSON body before save, so a constraint failure
		// rejects the request. R.status maps the boolean result to a success or failure response.
		return R.status(messagePlatformService.save(messagePlatform));
	}

	/**
	 * 修改
	 */
	@ApiLog("修改 门户v6消息记录表")
	@PostMapping("/update")
	@ApiOperationSupport(order = 5)
	@ApiOperation(value = "修改", notes = "传入messagePlatfrom")
	public R update(@Valid @RequestBody MessagePlatform messagePlatform) {
		// The row is located by the id in the body. If no row is affected, the result is false and
		// the response reports failure.
		return R.status(messagePlatformService.updateById(messagePlatform));
	}

	/**
	 * 新增或修改
	 */
	@ApiLog("新增或修改 门户v6消息记录表")
	@PostMapping("/submit")
	@ApiOperationSupport(order = 6)
	@ApiOperation(value = "新增或修改", notes = "传入messagePlatfrom")
	public R submit(@Valid @RequestBody MessagePlatform messagePlatform) {
		// Inserts when the body has no id or no row has that id, and otherwise updates. One
		// endpoint therefore serves both create and edit.
		return R.status(messagePlatformService.saveOrUpdate(messagePlatform));
	}

	/**
	 * 删除
	 */
	@ApiLog("删除 门户v6消息记录表")
	@PostMapping("/remove")
	@ApiOperationSupport(order = 7)
	@ApiOperation(value = "逻辑删除", notes = "传入ids")
	public R remove(@ApiParam(value = "主键集合", required = true) @RequestParam String ids) {
		// ids is a comma-separated string; for example "3,7,9" becomes [3, 7, 9] and goes to
		// deleteLogic as one list.
		return R.status(messagePlatformService.deleteLogic(Func.toLongList(ids)));
	}

	/**
	 * 消息推送
	 */
	@ApiLog("消息推送 门户v6消息记录表")
	@PostMapping("/sendMessageBatch")
	@ApiOperationSupport(order = 8)
	@ApiOperation(value = "消息推送--批量推送", notes = "传入ids")
	public R sendMessageBatch(@ApiParam(value = "主键集合", required = true) @RequestParam String ids) {
		// Uses the same id parsing as /remove. Whatever the service returns for the batch is sent
		// back as data, without the per-record status guard that the single push applies.
		return R.data( messagePlatformService.sendMessage(Func.toLongList(ids)));
	}

	/**
	 * 消息推送
	 */
	@ApiLog("消息推送 门户v6消息记录表")
	@PostMapping("/sendMessage")
	@ApiOperationSupport(order = 9)
	@ApiOperation(value = "消息推送--单条推送", notes = "传入id")
	public R sendMessage(@ApiParam(value = "主键集合", required = true) @RequestParam  Long id) {
		// The record is loaded only for the duplicate guard; the service receives the id, not this
		// entity.
		MessagePlatform entity = messagePlatformService.getById(id);
		if (entity != null) {
			// StrUtil.equals is null-safe, so a record with no status counts as not sent. Only an
			// exact match on the success constant blocks the push. If the record is missing, the
			// guard is skipped and the id still reaches the service.
			if (StrUtil.equals(entity.getSendStatus(),ConstantMessage.MESSAGE_SEND_STATUS_SUCCESS)) {
				return R.fail("消息已经推送成功，不能重复推送");
			}
		}
		// The boolean alone selects the reply text, so the caller gets a message rather than data.
		boolean b = messagePlatformService.sendMessage(id);
		if (b) {
			return R.success("消息推送成功");
		}
		return R.fail("消息推送失败");
	}

	/**
	 * 全部消息处理
	 */
	@ApiLog("全部消息处理 门户v6消息记录表")
	@GetMapping("/sendMessageAll")
	@ApiOperationSupport(order = 9)
	@ApiOperation(value = "全部消息推送", notes = "")
	public R sendMessageAll() {
		// The no-argument overload leaves the choice of records entirely to the service, and its
		// result is returned as data.
		return R.data(messagePlatformService.sendMessage());

	}

	/**
	 * Spring fills the service field through this constructor.
	 */
	public MessagePlatformController(final IMessagePlatformService messagePlatformService) {
		this.messagePlatformService = messagePlatformService;
	}
}
