/*
 * Provides HTTP endpoints under /message/wmxy that read, page, save, update and logically delete
 * message records and push them to the outside service, all through the injected
 * IMessageWmxyService. Reads turn bound request parameters into a query condition with Condition,
 * and /detail and /list convert entities with MessageWmxyWrapper. Writes validate the JSON body
 * and report the service's boolean as a status. Pushing is offered for a batch of ids, a single id
 * and everything, each calling a different sendMessage overload. The single push alone refuses a
 * record whose send status already equals ConstantMessage.MESSAGE_SEND_STATUS_SUCCESS.
 */
package com.drarara.thirdpart.controller;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.constant.ConstantMessage;
import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.drarara.thirdpart.entity.MessageWmxy;
import com.drarara.thirdpart.service.IMessageWmxyService;
import com.drarara.thirdpart.vo.MessageWmxyVO;
import com.drarara.thirdpart.wrapper.MessageWmxyWrapper;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.validation.Valid;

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
 * 完美校园消息记录表 控制器
 *
 */
@RestController
@RequestMapping("/message/wmxy")
@PreAuth("permissionAll()")
@Api(value = "完美校园消息记录表", tags = "完美校园消息记录表接口")
public class MessageWmxyController extends BladeController {

	/**
	 * Filled in by the sole constructor, which Spring uses to inject the service; shared by all
	 * handlers.
	 */
	private IMessageWmxyService messageWmxyService;


	/**
	 * 完美校园消息记录表 详情
	 */
	@ApiLog("详情 完美校园消息记录表")
	@GetMapping("/detail")
	@ApiOperationSupport(order = 1)
    @ApiOperation(value = "详情", notes = "传入messageWmxy")
	public R<MessageWmxyVO> detail(MessageWmxy messageWmxy) {
		// The bound messageWmxy acts as an equality filter. MyBatis-Plus getOne throws on more
		// than one match, and when nothing matches null reaches the wrapper.
		MessageWmxy detail = messageWmxyService.getOne(Condition.getQueryWrapper(messageWmxy));
		return R.data(MessageWmxyWrapper.build().entityVO(detail));
	}

	/**
	 * 完美校园消息记录表 分页
	 */
	@ApiLog("分页 完美校园消息记录表")
	@GetMapping("/list")
	@ApiOperationSupport(order = 2)
    @ApiOperation(value = "分页", notes = "传入messageWmxy")
	public R<IPage<MessageWmxyVO>> list(MessageWmxy messageWmxy, Query query) {
		// Condition.getPage reads the paging fields of Query, and the page of entities is
		// converted row by row to VOs by the wrapper.
		IPage<MessageWmxy> pages = messageWmxyService.page(Condition.getPage(query), Condition.getQueryWrapper(messageWmxy));
		return R.data(MessageWmxyWrapper.build().pageVO(pages));
	}

	/**
	 * 自定义 完美校园消息记录表 分页
	 */
	@ApiLog("自定义分页 完美校园消息记录表")
	@GetMapping("/page")
	@ApiOperationSupport(order = 3)
    @ApiOperation(value = "分页", notes = "传入messageWmxy")
    public R<IPage<MessageWmxyVO>> page(MessageWmxyVO messageWmxy, Query query) {
		// The custom service query yields VOs directly, so unlike list the result skips the
		// wrapper.
		IPage<MessageWmxyVO> pages = messageWmxyService.selectMessageWmxyPage(Condition.getPage(query), messageWmxy);
		return R.data(pages);
	}


	/**
	 * 新增 完美校园消息记录表
	 */
	@ApiLog("新增 完美校园消息记录表")
	@PostMapping("/save")
	@ApiOperationSupport(order = 4)
    @ApiOperation(value = "新增", notes = "传入messageWmxy")
	public R save(@Valid @RequestBody MessageWmxy messageWmxy) {
		// @Valid stops a body that breaks its constraints before save; true or false from save
		// becomes the response status.
		return R.status(messageWmxyService.save(messageWmxy));
	}

	/**
	 * 修改 完美校园消息记录表
	 */
	@ApiLog("修改 完美校园消息记录表")
	@PostMapping("/update")
	@ApiOperationSupport(order = 5)
    @ApiOperation(value = "修改", notes = "传入messageWmxy")
	public R update(@Valid @RequestBody MessageWmxy messageWmxy) {
		// Updates the row matching the body's id; with no id or no such row the service returns
		// false and the response is a failure.
		return R.status(messageWmxyService.updateById(messageWmxy));
	}

	/**
	 * 新增或修改 完美校园消息记录表
	 */
	@ApiLog("新增或修改 完美校园消息记录表")
	@PostMapping("/submit")
	@ApiOperationSupport(order = 6)
    @ApiOperation(value = "新增或修改", notes = "传入messageWmxy")
	public R submit(@Valid @RequestBody MessageWmxy messageWmxy) {
		// Inserts when the id is null or not found in the table, and updates the existing row
		// otherwise.
		return R.status(messageWmxyService.saveOrUpdate(messageWmxy));
	}


	/**
	 * 删除 完美校园消息记录表
	 */
	@ApiLog("删除 完美校园消息记录表")
	@PostMapping("/remove")
	@ApiOperationSupport(order = 7)
	@ApiOperation(value = "逻辑删除", notes = "传入ids")
	public R remove(@ApiParam(value = "主键集合", required = true) @RequestParam String ids) {
		// The comma-separated ids, such as "3,7", become the Long list [3, 7] for the service's
		// logical delete.
		return R.status(messageWmxyService.deleteLogic(Func.toLongList(ids)));
	}


	/**
	 * 消息推送 完美校园消息记录表 - 批量推送
	 */
	@ApiLog("消息推送 完美校园消息记录表")
	@PostMapping("/sendMessageBatch")
	@ApiOperationSupport(order = 8)
	@ApiOperation(value = "消息推送--批量推送", notes = "传入ids")
	public R sendMessageBatch(@ApiParam(value = "主键集合", required = true) @RequestParam String ids) {
		// Same id parsing as remove; the list overload's return value goes back as data as it is,
		// and no stored status is checked before sending.
		return R.data(messageWmxyService.sendMessage(Func.toLongList(ids)));
	}


	/**
	 * 消息推送 完美校园消息记录表 - 单条记录推送
	 */
	@ApiLog("消息推送 完美校园消息记录表")
	@PostMapping("/sendMessage")
	@ApiOperationSupport(order = 9)
	@ApiOperation(value = "消息推送--单条推送", notes = "传入id")
	public R sendMessage(@ApiParam(value = "主键集合", required = true) @RequestParam Long id) {
		// The record is fetched so its send status can be checked; when the id has no record the
		// entity is null and sending is still attempted.
		MessageWmxy entity = messageWmxyService.getById(id);
		// StrUtil.equals handles a null status, so only a record whose status equals the success
		// constant is rejected; any other value, or none, goes on to be sent.
		if (entity != null && StrUtil.equals(entity.getSendStatus(), ConstantMessage.MESSAGE_SEND_STATUS_SUCCESS)) {
			return R.fail("消息已经推送成功，不能重复推送");
		}

		// The single-id overload reports success as a boolean, mapped below to one of two fixed
		// messages.
		boolean b = messageWmxyService.sendMessage(id);
		if (b) {
			return R.success("消息推送成功");
		} else {
			return R.fail("消息推送失败");
		}
	}

	/**
	 * 消息推送 完美校园消息记录表 - 全部推送
	 */
	@ApiLog("全部消息处理 完美校园消息记录表")
	@GetMapping("/sendMessageAll")
	@ApiOperationSupport(order = 9)
	@ApiOperation(value = "消息推送--全部", notes = "")
	public R sendMessageAll() {
		// No ids are passed, so the service chooses which records to send, and the handler only
		// wraps its result as data.
		return R.data(messageWmxyService.sendMessage());
	}

	public MessageWmxyController(final IMessageWmxyService messageWmxyService) {
		this.messageWmxyService = messageWmxyService;
	}

}
