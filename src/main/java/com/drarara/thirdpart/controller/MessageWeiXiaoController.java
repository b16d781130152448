/*
 * Exposes REST endpoints under /message/weixiao for a table of message records, each handing the
 * request to the injected service and wrapping its result in an R response. Reads and writes map
 * straight onto generic service calls, and the wrapper turns entities into view objects. Push
 * comes in three forms, by id list, by single id and for everything; only the single-id form first
 * checks whether the record was already sent successfully.
 */
package com.drarara.thirdpart.controller;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.constant.ConstantMessage;
import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.drarara.thirdpart.entity.MessageWeiXiao;
import com.drarara.thirdpart.service.IMessageWeiXiaoService;
import com.drarara.thirdpart.vo.MessageWeiXiaoVO;
import com.drarara.thirdpart.wrapper.MessageWeiXiaoWrapper;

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
 * 微校消息记录表 控制器
 */
@PreAuth("permissionAllV2()")
@RestController
@AllArgsConstructor
@RequestMapping("/message/weixiao")
@Api(value = "微校消息记录表", tags = "微校消息记录表接口")
public class MessageWeiXiaoController extends BladeController {

	private IMessageWeiXiaoService messageService;

	/**
	 * 详情
	 */
	@ApiLog("详情 微校消息记录表")
	@GetMapping("/detail")
	@ApiOperationSupport(order = 1)
	@ApiOperation(value = "详情", notes = "传入message")
	public R<MessageWeiXiaoVO> detail(MessageWeiXiao message) {
		// Condition builds the query from the bound request fields, so the fields the caller
		// supplies choose the record.
		MessageWeiXiao detail = messageService.getOne(Condition.getQueryWrapper(message));
		// The wrapper converts the entity into the view object returned to the caller.
		return R.data(MessageWeiXiaoWrapper.build().entityVO(detail));
	}

	/**
	 * 分页
	 */
	@ApiLog("分页 微校消息记录表")
	@GetMapping("/list")
	@ApiOperationSupport(order = 2)
	@ApiOperation(value = "分页", notes = "传入MessageWeiXiao")
	public R<IPage<MessageWeiXiaoVO>> list(MessageWeiXiao MessageWeiXiao, Query query) {
		// Query carries the paging parameters that Condition turns into the page request, while
		// the entity's fields act as filters.
		IPage<MessageWeiXiao> pages = messageService.page(Condition.getPage(query), Condition.getQueryWrapper(MessageWeiXiao));
		// pageVO keeps the paging data and converts each record to a view object.
		return R.data(MessageWeiXiaoWrapper.build().pageVO(pages));
	}

	/**
	 * 自定义分页
	 */
	@ApiLog("自定义分页 微校消息记录表")
	@GetMapping("/page")
	@ApiOperationSupport(order = 3)
	@ApiOperation(value = "分页", notes = "传入MessageWeiXiao")
	public R<IPage<MessageWeiXiaoVO>> page(MessageWeiXiaoVO MessageWeiXiao, Query query) {
		// The service's own paged query returns view objects directly, so no wrapper step follows.
		IPage<MessageWeiXiaoVO> pages = messageService.selectMessageWeiXiaoPage(Condition.getPage(query), MessageWeiXiao);
		return R.data(pages);
	}

	/**
	 * 新增
	 */
	@ApiLog("新增 微校消息记录表")
	@PostMapping("/save")
	@ApiOperationSupport(order = 4)
	@ApiOperation(value = "新增", notes = "传入MessageWeiXiao")
	public R save(@Valid @RequestBody MessageWeiXiao MessageWeiXiao) {
		// R.status turns the service's boolean into a success or failure response.
		return R.status(messageService.save(MessageWeiXiao));
	}

	/**
	 * 修改
	 */
	@ApiLog("修改 微校消息记录表")
	@PostMapping("/update")
	@ApiOperationSupport(order = 5)
	@ApiOperation(value = "修改", notes = "传入MessageWeiXiao")
	public R update(@Valid @RequestBody MessageWeiXiao MessageWeiXiao) {
		// Updates the row whose id the body carries.
		return R.status(messageService.updateById(MessageWeiXiao));
	}

	/**
	 * 新增或修改
	 */
	@ApiLog("新增或修改 微校消息记录表")
	@PostMapping("/submit")
	@ApiOperationSupport(order = 6)
	@ApiOperation(value = "新增或修改", notes = "传入MessageWeiXiao")
	public R submit(@Valid @RequestBody MessageWeiXiao MessageWeiXiao) {
		// The service picks insert or update for the body.
		return R.status(messageService.saveOrUpdate(MessageWeiXiao));
	}

	/**
	 * 删除
	 */
	@ApiLog("删除 微校消息记录表")
	@PostMapping("/remove")
	@ApiOperationSupport(order = 7)
	@ApiOperation(value = "逻辑删除", notes = "传入ids")
	public R remove(@ApiParam(value = "主键集合", required = true) @RequestParam String ids) {
		// ids is a comma-separated string, for example "1,2,3" becomes [1, 2, 3], and the matching
		// rows are logically deleted.
		return R.status(messageService.deleteLogic(Func.toLongList(ids)));
	}

	/**
	 * 消息推送
	 */
	@ApiLog("消息推送 微校消息记录表")
	@PostMapping("/sendMessageBatch")
	@ApiOperationSupport(order = 8)
	@ApiOperation(value = "消息推送--批量推送", notes = "传入ids")
	public R sendMessageBatch(@ApiParam(value = "主键集合", required = true) @RequestParam String ids) {
		// The batch form returns whatever the service reports for the parsed id list inside
		// R.data, rather than a yes/no status.
		return R.data(messageService.sendMessage(Func.toLongList(ids)));
	}

	/**
	 * 消息推送
	 */
	@ApiLog("消息推送 微校消息记录表")
	@PostMapping("/sendMessage")
	@ApiOperationSupport(order = 9)
	@ApiOperation(value = "消息推送--单条推送", notes = "传入id")
	public R sendMessage(@ApiParam(value = "主键集合", required = true) @RequestParam Long id) {
		//先查询，看该消息推送状态，如果已经推送成功，则不执行推送
		MessageWeiXiao entity = messageService.getById(id);
		// The duplicate check only blocks a record whose send status equals the success constant.
		// A null entity is not rejected here, and the id still goes to the service.
		if (entity != null && StrUtil.equals(entity.getSendStatus(), ConstantMessage.MESSAGE_SEND_STATUS_SUCCESS)) {
			return R.fail("消息已经推送成功，不能重复推送");
		}
		// This overload takes a single id and returns a boolean, which decides the response
		// message below.
		boolean b = messageService.sendMessage(id);
		if (b) {
			return R.success("消息推送成功");
		}
		return R.fail("消息推送失败");
	}

	/**
	 * 消息推送
	 */
	@ApiLog("全部消息推送 微校消息记录表")
	@GetMapping("/sendMessageAll")
	@ApiOperationSupport(order = 9)
	@ApiOperation(value = "消息推送--全部", notes = "")
	public R sendMessageAll() {
		// The no-argument overload leaves the choice of records to the service and returns its
		// result as data.
		return R.data(messageService.sendMessage());
	}

}
