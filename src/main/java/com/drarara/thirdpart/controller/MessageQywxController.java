/*
 * Exposes HTTP endpoints under /message/qywx for the 企业微信 message records, covering lookup,
 * paging, create, update, logical delete and push. Each handler calls IMessageQywxService and
 * wraps the outcome in an R response. Only /detail and /list pass results through
 * MessageQywxWrapper. The single push refuses a record whose send status already equals the
 * success constant, so a confirmed message is not sent twice.
 */
package com.drarara.thirdpart.controller;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.constant.ConstantMessage;
import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.drarara.thirdpart.entity.MessageQywx;
import com.drarara.thirdpart.service.IMessageQywxService;
import com.drarara.thirdpart.vo.MessageQywxVO;
import com.drarara.thirdpart.wrapper.MessageQywxWrapper;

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
 * 企业微信消息记录表 控制器
 *
 */
@RestController
@RequestMapping("/message/qywx")
@Api(value = "企业微信消息记录表", tags = "企业微信消息记录表接口")
public class MessageQywxController extends BladeController {

	/**
	 * Injected through the constructor and used by every endpoint.
	 */
	private IMessageQywxService messageQywxService;

	/**
	 * 详情
	 */
	@ApiLog("详情 企业微信消息记录表")
	@GetMapping("/detail")
	@ApiOperationSupport(order = 1)
	@ApiOperation(value = "详情", notes = "传入messageQywx")
	public R<MessageQywxVO> detail(MessageQywx messageQywx) {
		// Query parameters fill the example entity, and its non-null fields become equality
		// conditions. With the default getOne, several matches cause an error instead of a silent
		// choice.
		MessageQywx detail = messageQywxService.getOne(Condition.getQueryWrapper(messageQywx));
		return R.data(MessageQywxWrapper.build().entityVO(detail));
	}

	/**
	 * 列表
	 */
	@ApiLog("分页 企业微信消息记录表")
	@GetMapping("/list")
	@ApiOperationSupport(order = 2)
	@ApiOperation(value = "分页", notes = "传入messageQywx")
	public R<IPage<MessageQywxVO>> list(MessageQywx messageQywx, Query query) {
		// Query supplies page number, size and sort. The wrapper converts the records to view
		// objects and keeps the paging totals.
		IPage<MessageQywx> pages = messageQywxService.page(Condition.getPage(query), Condition.getQueryWrapper(messageQywx));
		return R.data(MessageQywxWrapper.build().pageVO(pages));
	}

	/**
	 * 自定义分页
	 */
	@ApiLog("自定义分页 企业微信消息记录表")
	@GetMapping("/page")
	@ApiOperationSupport(order = 3)
	@ApiOperation(value = "分页", notes = "传入messageQywx")
	public R<IPage<MessageQywxVO>> page(MessageQywxVO messageQywx, Query query) {
		// The view-object filter goes to a custom service query whose page is returned unchanged.
		IPage<MessageQywxVO> pages = messageQywxService.selectMessageQywxPage(Condition.getPage(query), messageQywx);
		return R.data(pages);
	}

	/**
	 * 新增
	 */
	@ApiLog("新增 企业微信消息记录表")
	@PostMapping("/save")
	@ApiOperationSupport(order = 4)
	@ApiOperation(value = "新增", notes = "传入messageQywx")
	public R save(@Valid @RequestBody MessageQywx messageQywx) {
		// The body is validated before insert; the boolean result becomes a success or failure
		// status.
		return R.status(messageQywxService.save(messageQywx));
	}

	/**
	 * 修改
	 */
	@ApiLog("修改 企业微信消息记录表")
	@PostMapping("/update")
	@ApiOperationSupport(order = 5)
	@ApiOperation(value = "修改", notes = "传入messageQywx")
	public R update(@Valid @RequestBody MessageQywx messageQywx) {
		// The id in the body selects the row; zero affected rows yields false and a failure
		// response.
		return R.status(messageQywxService.updateById(messageQywx));
	}

	/**
	 * 新增或修改
	 */
	@ApiLog("新增或修改 企业微信消息记录表")
	@PostMapping("/submit")
	@ApiOperationSupport(order = 6)
	@ApiOperation(value = "新增或修改", notes = "传入messageQywx")
	public R submit(@Valid @RequestBody MessageQywx messageQywx) {
		// An absent id, or an id with no row, leads to an insert; an existing id leads to an
		// update.
		return R.status(messageQywxService.saveOrUpdate(messageQywx));
	}

	/**
	 * 删除
	 */
	@ApiLog("删除 企业微信消息记录表")
	@PostMapping("/remove")
	@ApiOperationSupport(order = 7)
	@ApiOperation(value = "逻辑删除", notes = "传入ids")
	public R remove(@ApiParam(value = "主键集合", required = true) @RequestParam String ids) {
		// "4,5" parses to [4, 5], and the rows are deleted logically in one service call.
		return R.status(messageQywxService.deleteLogic(Func.toLongList(ids)));
	}

	/**
	 * 消息推送
	 */
	@ApiLog("消息推送 企业微信消息记录表")
	@PostMapping("/sendMessageBatch")
	@ApiOperationSupport(order = 8)
	@ApiOperation(value = "消息推送--批量推送", notes = "传入ids")
	public R sendMessageBatch(@ApiParam(value = "主键集合", required = true) @RequestParam String ids) {
		// The batch result is returned as data, and no send-status check happens at this layer.
		return R.data( messageQywxService.sendMessage(Func.toLongList(ids)));
	}

	/**
	 * 消息推送
	 */
	@ApiLog("消息推送 企业微信消息记录表")
	@PostMapping("/sendMessage")
	@ApiOperationSupport(order = 9)
	@ApiOperation(value = "消息推送--单条推送", notes = "传入id")
	public R sendMessage(@ApiParam(value = "主键集合", required = true) @RequestParam  Long id) {
		// Fetched only so the status can be checked before sending.
		MessageQywx entity = messageQywxService.getById(id);
		if (entity != null) {
			// A null status does not match, so unsent records pass. A missing record also passes
			// through to the service call.
			if (StrUtil.equals(entity.getSendStatus(),ConstantMessage.MESSAGE_SEND_STATUS_SUCCESS)) {
				return R.fail("消息已经推送成功，不能重复推送");
			}
		}
		// True produces a success message and false a failure message; no payload is returned.
		boolean b = messageQywxService.sendMessage(id);
		if (b) {
			return R.success("消息推送成功");
		}
		return R.fail("消息推送失败");
	}
	/**
	 * 全部消息处理
	 */
	@ApiLog("全部消息处理 企业微信消息记录表")
	@GetMapping("/sendMessageAll")
	@ApiOperationSupport(order = 9)
	@ApiOperation(value = "消息推送--全部", notes = "")
	public R sendMessageAll() {
		// Calls the overload without arguments, so the service decides which records are pushed.
		return R.data(messageQywxService.sendMessage());

	}

	/**
	 * The only way the service field is set.
	 */
	public MessageQywxController(final IMessageQywxService messageQywxService) {
		this.messageQywxService = messageQywxService;
	}
}
