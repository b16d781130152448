/*
 * Serves REST endpoints under /message/wmxy that manage MessageWmxy records and trigger their
 * push, with every endpoint guarded by the class-level PreAuth expression. The CRUD endpoints bind
 * request parameters or a validated body, call IMessageWmxyService and wrap the result in R.
 * MessageWmxyWrapper converts entities to view objects. Three push endpoints call overloads of the
 * service's sendMessage: one with a parsed id list, one with a single id after checking the
 * record's send status, and one with no arguments.
 */
package com.drarara.thirdpart.controller;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.drarara.thirdpart.entity.MessageWmxy;
import com.drarara.thirdpart.service.IMessageWmxyService;
import com.drarara.thirdpart.vo.MessageWmxyVO;
import com.drarara.thirdpart.wrapper.MessageWmxyWrapper;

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
 * 完美校园消息记录表 控制器
 */
@RestController
@AllArgsConstructor
@PreAuth("permissionAll()")

@RequestMapping("/message/wmxy")
@Api(value = "完美校园消息记录表", tags = "完美校园消息记录表接口")
public class MessageWmxyController extends BladeController {

	/**
	 * Injected through the Lombok-generated constructor; all reads, writes and pushes go through
	 * this service.
	 */
	private IMessageWmxyService messageWmxyService;

	/**
	* 详情
	*/
	@ApiLog("详情 完美校园消息记录表")
	@GetMapping("/detail")
	@ApiOperationSupport(order = 1)
	@ApiOperation(value = "详情", notes = "传入messageWmxy")
	public R<MessageWmxyVO> detail(MessageWmxy messageWmxy) {
		// The filter comes from the request's bound fields, and MyBatis-Plus getOne raises an
		// error if more than one row matches.
		MessageWmxy detail = messageWmxyService.getOne(Condition.getQueryWrapper(messageWmxy));
		return R.data(MessageWmxyWrapper.build().entityVO(detail));
	}

	/**
	* 分页 完美校园消息记录表
	*/
	@ApiLog("分页 完美校园消息记录表")
	@GetMapping("/list")
	@ApiOperationSupport(order = 2)
	@ApiOperation(value = "分页", notes = "传入messageWmxy")
	public R<IPage<MessageWmxyVO>> list(MessageWmxy messageWmxy, Query query) {
		// The Query parameters become a MyBatis-Plus page, and the results are then converted to
		// VOs by the wrapper.
		IPage<MessageWmxy> pages = messageWmxyService.page(Condition.getPage(query), Condition.getQueryWrapper(messageWmxy));
		return R.data(MessageWmxyWrapper.build().pageVO(pages));
	}

	/**
	* 自定义分页 完美校园消息记录表
	*/
	@ApiLog("自定义分页 完美校园消息记录表")
	@GetMapping("/page")
	@ApiOperationSupport(order = 3)
	@ApiOperation(value = "分页", notes = "传入messageWmxy")
	public R<IPage<MessageWmxyVO>> page(MessageWmxyVO messageWmxy, Query query) {
		// The service's custom page query returns VOs directly, so the wrapper is not used here.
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
		// Without a primary key in the body no row matches, and R.status reports failure.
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
		// Inserts when the id is absent or unknown, and updates otherwise.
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
		// Ids arrive comma-separated, so "5,9" becomes [5, 9], and those rows are marked deleted.
		return R.status(messageWmxyService.deleteLogic(Func.toLongList(ids)));
	}

	/**
	 * 消息推送--批量推送
	 */
	@ApiLog("消息推送 完美校园消息记录表")
	@PostMapping("/sendMessageBatch")
	@ApiOperationSupport(order = 8)
	@ApiOperation(value = "消息推送--批量推送", notes = "传入ids")
	public R sendMessageBatch(@ApiParam(value = "主键集合", required = true) @RequestParam String ids) {
		// Ids are parsed the same way as in remove, and the list overload's result is returned as
		// data. The single-id endpoint instead turns its boolean into a message.
		return R.data(messageWmxyService.sendMessage(Func.toLongList(ids)));
	}

	/**
	 * 消息推送--单条推送
	 */
	@ApiLog("消息推送 完美校园消息记录表")
	@PostMapping("/sendMessage")
	@ApiOperationSupport(order = 9)
	@ApiOperation(value = "消息推送--单条推送", notes = "传入id")
	public R sendMessage(@ApiParam(value = "主键集合", required = true) @RequestParam Long id) {
		// The record is loaded only to guard against pushing it twice.
		MessageWmxy entity =  messageWmxyService.getById(id);
		// A sendStatus of "1" counts as already pushed and is rejected. StrUtil.equals is
		// null-safe, so a null status passes the check. A missing record also skips the guard and
		// still reaches sendMessage(id).
		if(entity != null && StrUtil.equals(entity.getSendStatus(), "1")){
			return R.fail("消息已经推送成功，不能重复推送");
		}
		// The single-id overload returns a boolean, which is mapped to a fixed success or failure
		// message.
		boolean b =  messageWmxyService.sendMessage(id);
		if(b){
			return R.success("消息推送成功");
		}
		return R.fail("消息推送失败");
	}

	/**
	 * 全部消息处理
	 */
	@ApiLog("全部消息处理 完美校园消息记录表")
	@GetMapping("/sendMessageAll")
	@ApiOperationSupport(order = 9)
	@ApiOperation(value = "消息推送--全部", notes = "")
	public R sendMessageAll() {
		// No ids are passed, so the service decides which records this overload handles; its
		// result is returned as data from a GET request.
		return R.data(messageWmxyService.sendMessage());
	}
}
