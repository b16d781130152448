/*
 * REST endpoints under /message/aliyun for short-message records: lookup, paged listing, save,
 * logical delete, and sending by id list, by single id or for all records. Each handler passes
 * straight to IMessageAliyunService and wraps the outcome in R. Only the single-id send adds its
 * own rule: it refuses a record whose send status already equals the success constant.
 */
package com.drarara.thirdpart.controller;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.constant.ConstantMessage;
import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.drarara.thirdpart.entity.MessageShort;
import com.drarara.thirdpart.service.IMessageAliyunService;
import com.drarara.thirdpart.vo.MessageShortVO;
import com.drarara.thirdpart.wrapper.MessageShortWrapper;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.validation.Valid;

import lombok.AllArgsConstructor;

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
 * 控制器
 */
@RestController
@AllArgsConstructor
@RequestMapping("/message/aliyun")
@Api(value = "接收消息记录表", tags = "接收消息记录表接口")
public class MessageAliyunController {

	private IMessageAliyunService messageService;

	/**
	 * 详情
	 */
	@ApiLog("详情 消息记录表")
	@GetMapping("/detail")
	@ApiOperationSupport(order = 1)
	@ApiOperation(value = "详情", notes = "传入message")
	public R<MessageShortVO> detail(MessageShort message) {
		// The bound request fields become the query filter. MyBatis-Plus getOne with only a
		// wrapper throws when more than one row matches, so the caller must send enough fields to
		// single out one record.
		MessageShort detail = messageService.getOne(Condition.getQueryWrapper(message));
		return R.data(MessageShortWrapper.build().entityVO(detail));
	}

	/**
	 * 自定义分页
	 */
	@ApiLog("自定义分页 消息记录表")
	@GetMapping("/page")
	@ApiOperationSupport(order = 3)
	@ApiOperation(value = "阿里云短信消息 分页", notes = "")
	public R<IPage<MessageShortVO>> page(MessageShortVO message, Query query) {
		// Condition.getPage turns the Query paging parameters into a page. The service takes the
		// VO as its criteria and already returns VOs, so no wrapper conversion is needed here.
		IPage<MessageShortVO> pages = messageService.selectMessagePage(Condition.getPage(query), message);
		return R.data(pages);
	}


	/**
	 * 新增或修改
	 */
	@ApiLog("新增或修改 阿里云短信消息记录表")
	@PostMapping("/submit")
	@ApiOperationSupport(order = 6)
	@ApiOperation(value = "阿里云短信 新增或修改 ", notes = "")
	public R submit(@Valid @RequestBody MessageShort message) {
		return R.status(messageService.saveOrUpdate(message));
	}

	/**
	 * 删除
	 */
	@ApiLog("删除 阿里云短信记录表")
	@PostMapping("/remove")
	@ApiOperationSupport(order = 7)
	@ApiOperation(value = "阿里云短信 逻辑删除", notes = "传入ids")
	public R remove(@ApiParam(value = "主键集合", required = true) @RequestParam String ids) {
		// ids is a comma-separated string, so "3,7" becomes [3, 7]. Those rows are marked deleted
		// rather than removed.
		return R.status(messageService.deleteLogic(Func.toLongList(ids)));
	}

	/**
	 * 批量推送
	 */
	@ApiLog("消息推送 阿里云短信批量推送")
	@PostMapping("/sendMessageBatch")
	@ApiOperationSupport(order = 8)
	@ApiOperation(value = "阿里云短信消息 推送--批量推送", notes = "传入ids")
	public R sendMessageBatch(@ApiParam(value = "主键集合", required = true) @RequestParam String ids) {
		// The batch send's own return value is passed back as data, not reduced to a status flag.
		return R.data(messageService.sendMessage(Func.toLongList(ids)));
	}

	/**
	 * 单条推送，已推送成功的消息不再重复推送
	 */
	@ApiLog("消息推送 阿里云短信推送--单条推送")
	@PostMapping("/sendMessage")
	@ApiOperationSupport(order = 9)
	@ApiOperation(value = "阿里云短信 消息推送--单条推送", notes = "传入id")
	public R sendMessage(@ApiParam(value = "主键集合", required = true) @RequestParam Long id) {
		MessageShort entity = messageService.getById(id);
		// If no record is found, entity is null, the check is skipped and the id still reaches the
		// service, whose boolean alone picks the reply.
		if (entity != null && StrUtil.equals(entity.getSendStatus(), ConstantMessage.MESSAGE_SEND_STATUS_SUCCESS)) {
			return R.fail("消息已经推送成功，不能重复推送");
		}
		boolean success = messageService.sendMessage(id);
		if (success) {
			return R.success("消息推送成功");
		} else {
			return R.fail("消息推送失败");
		}
	}

	/**
	 * 全部推送
	 */
	@ApiLog("全部消息推送 阿里云短信")
	@GetMapping("/sendMessageAll")
	@ApiOperationSupport(order = 9)
	@ApiOperation(value = "阿里云短信 消息推送--全部", notes = "")
	public R sendMessageAll() {
		// The no-argument overload covers every record, and its result goes back as data.
		return R.data(messageService.sendMessage());
	}


}
