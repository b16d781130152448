/*
 * Serves create, read, update, delete and push endpoints for MessageDdjd records under
 * /message/ddjd, each delegating to IMessageDdjdService. detail and list build a query from the
 * fields of the bound entity through Condition and convert results to VOs with MessageDdjdWrapper,
 * while page receives VOs straight from a service query. The push endpoints send one record, a
 * comma-separated batch or every record; only the single push checks send status in the controller
 * first.
 */
package com.drarara.thirdpart.controller;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.constant.ConstantMessage;
import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.drarara.thirdpart.entity.MessageDdjd;
import com.drarara.thirdpart.service.IMessageDdjdService;
import com.drarara.thirdpart.vo.MessageDdjdVO;
import com.drarara.thirdpart.wrapper.MessageDdjdWrapper;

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
 * 东大金点校园应用消息记录表 控制器
 */
@RestController
@AllArgsConstructor
@RequestMapping("/message/ddjd")
@Api(value = "东大金点校园应用消息记录表", tags = "东大金点校园应用消息记录表接口")
public class MessageDdjdController extends BladeController {

	/**
	 * The single service behind every endpoint, injected through the Lombok-generated constructor.
	 */
	private IMessageDdjdService messageDdjdService;

	/**
	 * 详情 东大金点校园应用消息记录表
	 */
	@GetMapping("/detail")
	@ApiLog("详情 东大金点校园应用消息记录表")
	@ApiOperationSupport(order = 1)
	@ApiOperation(value = "详情", notes = "传入messageQywx")
	public R<MessageDdjdVO> detail(MessageDdjd messageDdjd) {
		// MyBatis-Plus getOne throws when more than one row matches the wrapper, so the bound
		// fields should identify one record.
		MessageDdjd detail = messageDdjdService.getOne(Condition.getQueryWrapper(messageDdjd));
		return R.data(MessageDdjdWrapper.build().entityVO(detail));
	}

	/**
	 * 分页 东大金点校园应用消息记录表
	 */
	@GetMapping("/list")
	@ApiLog("分页 东大金点校园应用消息记录表")
	@ApiOperationSupport(order = 2)
	@ApiOperation(value = "分页", notes = "传入messageQywx")
	public R<IPage<MessageDdjdVO>> list(MessageDdjd messageDdjd, Query query) {
		// Condition.getPage turns the paging values in Query into a page object; the rows are then
		// mapped to VOs page by page.
		IPage<MessageDdjd> pages = messageDdjdService.page(Condition.getPage(query), Condition.getQueryWrapper(messageDdjd));
		return R.data(MessageDdjdWrapper.build().pageVO(pages));
	}

	/**
	 * 自定义分页 东大金点校园应用消息记录表
	 */
	@GetMapping("/page")
	@ApiLog("自定义分页 东大金点校园应用消息记录表")
	@ApiOperationSupport(order = 3)
	@ApiOperation(value = "分页", notes = "传入messageQywx")
	public R<IPage<MessageDdjdVO>> page(MessageDdjdVO messageDdjd, Query query) {
		// The VO acts as the filter for the service's own query, and its result is already in VO
		// form, so no wrapper is applied.
		IPage<MessageDdjdVO> pages = messageDdjdService.selectMessageDdjdPage(Condition.getPage(query), messageDdjd);
		return R.data(pages);
	}

	/**
	 * 新增 东大金点校园应用消息记录表
	 */
	@PostMapping("/save")
	@ApiLog("新增东大金点校园应用消息记录表")
	@ApiOperationSupport(order = 4)
	@ApiOperation(value = "新增", notes = "传入messageQywx")
	public R save(@Valid @RequestBody MessageDdjd messageDdjd) {
		// @Valid runs bean validation on the body before the insert; a violation stops the request
		// before the service is called.
		return R.status(messageDdjdService.save(messageDdjd));
	}

	/**
	 * 修改 东大金点校园应用消息记录表
	 */
	@PostMapping("/update")
	@ApiLog("修改 东大金点校园应用消息记录表")
	@ApiOperationSupport(order = 5)
	@ApiOperation(value = "修改", notes = "传入messageQywx")
	public R update(@Valid @RequestBody MessageDdjd messageDdjd) {
		// updateById matches on the primary key, so the body must carry the id.
		return R.status(messageDdjdService.updateById(messageDdjd));
	}

	/**
	 * 新增或修改 东大金点校园应用消息记录表
	 */
	@PostMapping("/submit")
	@ApiLog("新增或修改 东大金点校园应用消息记录表")
	@ApiOperationSupport(order = 6)
	@ApiOperation(value = "新增或修改", notes = "传入messageQywx")
	public R submit(@Valid @RequestBody MessageDdjd messageDdjd) {
		// saveOrUpdate inserts when the id is empty or no row has it, and updates otherwise.
		return R.status(messageDdjdService.saveOrUpdate(messageDdjd));
	}

	/**
	 * 删除 东大金点校园应用消息记录表
	 */
	@PostMapping("/remove")
	@ApiLog("删除 东大金点校园应用消息记录表")
	@ApiOperationSupport(order = 7)
	@ApiOperation(value = "逻辑删除", notes = "传入ids")
	public R remove(@ApiParam(value = "主键集合", required = true) @RequestParam String ids) {
		// Func.toLongList splits the comma-separated ids, so "3,5" becomes [3, 5], and the
		// matching rows are logically deleted.
		return R.status(messageDdjdService.deleteLogic(Func.toLongList(ids)));
	}

	/**
	 * 消息推送 东大金点校园应用消息记录表
	 */
	@PostMapping("/sendMessageBatch")
	@ApiLog("消息推送 东大金点校园应用消息记录表")
	@ApiOperationSupport(order = 8)
	@ApiOperation(value = "消息推送--批量推送", notes = "传入ids")
	public R sendMessageBatch(@ApiParam(value = "主键集合", required = true) @RequestParam String ids) {
		// Whatever the batch send returns is passed back as data without any check here.
		return R.data(messageDdjdService.sendMessage(Func.toLongList(ids)));
	}

	/**
	 * 消息推送 东大金点校园应用消息记录表
	 */
	@PostMapping("/sendMessage")
	@ApiLog("消息推送 东大金点校园应用消息记录表")
	@ApiOperationSupport(order = 9)
	@ApiOperation(value = "消息推送--单条推送", notes = "传入id")
	public R sendMessage(@ApiParam(value = "主键集合", required = true) @RequestParam Long id) {

		MessageDdjd entity=messageDdjdService.getById(id);
		// Only a record already marked successful is refused; a missing id gives a null entity,
		// which does not block the send attempt.
		if (entity!=null && StrUtil.equals(entity.getSendStatus(),ConstantMessage.MESSAGE_SEND_STATUS_SUCCESS)){
			return R.fail("消息已经推送成功，不能重复推送");
		}

		// The boolean from the service alone chooses between the success and failure messages.
		boolean b = messageDdjdService.sendMessage(id);
		if (b){
			return R.success("消息推送成功");
		}else {
			return R.fail("消息推送失败");
		}
	}

	/**
	 * 消息推送 东大金点校园应用消息记录表
	 */
	@GetMapping("/sendMessageAll")
	@ApiLog("全部消息处理 东大金点校园应用消息记录表")
	@ApiOperationSupport(order = 9)
	@ApiOperation(value = "消息推送--全部", notes = "")
	public R sendMessageAll() {
		// The overload with no arguments covers all records and, unlike the other push endpoints,
		// is reached by GET.
		return R.data(messageDdjdService.sendMessage());
	}


}
