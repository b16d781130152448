/*
 * Exposes REST endpoints to record, list, edit, delete and send message records, delegating every
 * data operation to the injected service and returning each result wrapped in an R response. The
 * detail and list endpoints convert entities to view objects through MessageJinzhimsgWrapper,
 * while /page gets view objects straight from the service. Every endpoint carries the same PreAuth
 * expression and an ApiLog label. Single sending first reads the stored record to block a resend,
 * whereas batch sending and removal work from a comma-separated id string.
 */
package com.drarara.thirdpart.controller;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.constant.ConstantMessage;
import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.drarara.thirdpart.entity.MessageJinzhimsg;
import com.drarara.thirdpart.service.IMessageJinzhimsgService;
import com.drarara.thirdpart.vo.MessageJinzhimsgVO;
import com.drarara.thirdpart.wrapper.MessageJinzhimsgWrapper;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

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
 * 对接金智消息记录表 控制器
 */
@RestController
@AllArgsConstructor
@RequestMapping("/messagejinzhimsg")
@Api(value = "对接金智消息记录", tags = "对接金智系统消息记录表接口")
public class MessageJinzhimsgController extends BladeController {

	/**
	 * Final, so it is set once through the Lombok-generated all-args constructor, which Spring
	 * uses for injection.
	 */
	private final IMessageJinzhimsgService messageJinzhimsgService;

	/**
	 * 消息推送--单条推送
	 */
	@ApiLog("消息推送")
	@PostMapping("/sendMessage")
	@ApiOperationSupport(order = 9)
	@ApiOperation(value = "消息推送--单条推送", notes = "传入id")
	@PreAuth("permissionAllV2()")
	public R sendMessage(@ApiParam(value = "主键集合", required = true) @RequestParam Long id) {
		// The record is loaded only to check its send status before anything is sent.
		MessageJinzhimsg entity = messageJinzhimsgService.getById(id);
		// A record already at the success status is refused; a missing record (null) or a null
		// status passes this guard, since StrUtil.equals is null-safe, and the service call below
		// decides the outcome.
		if(entity != null && StrUtil.equals(entity.getSendStatus(),ConstantMessage.MESSAGE_SEND_STATUS_SUCCESS)){
			return R.fail("消息已经推送成功，不能重复推送");
		}
		// Only the service's boolean result chooses between the success and failure replies.
		boolean b = messageJinzhimsgService.sendMessage(id);
		if(b){
			return R.success("消息推送成功");
		}
		return R.fail("消息推送失败");
	}


	/**
	 * 消息推送--批量推送
	 */
	@ApiLog("消息推送")
	@PostMapping("/sendMessageBatch")
	@ApiOperationSupport(order = 8)
	@ApiOperation(value = "消息推送--批量推送", notes = "传入ids")
	@PreAuth("permissionAllV2()")
	public R sendMessageBatch(@ApiParam(value = "主键集合", required = true) @RequestParam String ids) {
		// Unlike the single send, no already-sent check happens here, and the service's return
		// value is handed back as the response data unchanged.
		return R.data(messageJinzhimsgService.sendMessage(Func.toLongList(ids)));
	}

	/**
	 * 详情
	 */
	@ApiLog("详情 系统消息记录表")
	@GetMapping("/detail")
	@ApiOperationSupport(order = 1)
	@ApiOperation(value = "详情", notes = "传入messageJinzhimsg")
	@PreAuth("permissionAllV2()")
	public R<MessageJinzhimsgVO> detail(MessageJinzhimsg messageJinzhimsg) {
		// The non-null fields of the bound request entity become equality filters, so the filters
		// should identify a single row; with none set the query is unfiltered.
		MessageJinzhimsg detail = messageJinzhimsgService.getOne(Condition.getQueryWrapper(messageJinzhimsg));
		return R.data(MessageJinzhimsgWrapper.build().entityVO(detail));
	}

	/**
	 * 分页 系统消息记录表
	 */
	@ApiLog("分页 系统消息记录表")
	@GetMapping("/list")
	@ApiOperationSupport(order = 2)
	@ApiOperation(value = "分页", notes = "传入messageJinzhimsg")
	@PreAuth("permissionAllV2()")
	public R<IPage<MessageJinzhimsgVO>> list(MessageJinzhimsg messageJinzhimsg, Query query) {
		// Condition.getPage turns the Query paging parameters into a MyBatis-Plus page, and the
		// same entity-based filters as detail apply.
		IPage<MessageJinzhimsg> pages = messageJinzhimsgService.page(Condition.getPage(query), Condition.getQueryWrapper(messageJinzhimsg));
		return R.data(MessageJinzhimsgWrapper.build().pageVO(pages));
	}

	/**
	 * 自定义分页 系统消息记录表
	 */
	@ApiLog("自定义分页 系统消息记录表")
	@GetMapping("/page")
	@ApiOperationSupport(order = 3)
	@ApiOperation(value = "分页", notes = "传入messageJinzhimsg")
	@PreAuth("permissionAllV2()")
	public R<IPage<MessageJinzhimsgVO>> page(MessageJinzhimsgVO messageJinzhimsg, Query query) {
		// No wrapper step is needed because the custom service query already yields view objects.
		IPage<MessageJinzhimsgVO> pages = messageJinzhimsgService.selectMessageJinzhimsgPage(Condition.getPage(query), messageJinzhimsg);
		return R.data(pages);
	}

	/**
	 * 新增 系统消息记录表
	 */
	@ApiLog("新增 系统消息记录表")
	@PostMapping("/save")
	@ApiOperationSupport(order = 4)
	@ApiOperation(value = "新增", notes = "传入messageJinzhimsg")
	@PreAuth("permissionAllV2()")
	public R save(@Valid @RequestBody MessageJinzhimsg messageJinzhimsg) {
		return R.status(messageJinzhimsgService.save(messageJinzhimsg));
	}

	/**
	 * 修改 系统消息记录表
	 */
	@ApiLog("修改 系统消息记录表")
	@PostMapping("/update")
	@ApiOperationSupport(order = 5)
	@ApiOperation(value = "修改", notes = "传入messageJinzhimsg")
	@PreAuth("permissionAllV2()")
	public R update(@Valid @RequestBody MessageJinzhimsg messageJinzhimsg) {
		// updateById relies on the entity's id to find the row; without an id nothing can be
		// matched.
		return R.status(messageJinzhimsgService.updateById(messageJinzhimsg));
	}

	/**
	 * 新增或修改 系统消息记录表
	 */
	@ApiLog("新增或修改 系统消息记录表")
	@PostMapping("/submit")
	@ApiOperationSupport(order = 6)
	@ApiOperation(value = "新增或修改", notes = "传入messageJinzhimsg")
	@PreAuth("permissionAllV2()")
	public R submit(@Valid @RequestBody MessageJinzhimsg messageJinzhimsg) {
		// MyBatis-Plus inserts when the id is null and otherwise updates or inserts depending on
		// whether a row with that id exists.
		return R.status(messageJinzhimsgService.saveOrUpdate(messageJinzhimsg));
	}

	/**
	 * 删除 系统消息记录表
	 */
	@ApiLog("删除 系统消息记录表")
	@PostMapping("/remove")
	@ApiOperationSupport(order = 7)
	@ApiOperation(value = "删除", notes = "传入ids")
	@PreAuth("permissionAllV2()")
	public R remove(@ApiParam(value = "主键集合", required = true) @RequestParam String ids) {
        // Per-id tallies let one refused deletion leave the others unaffected.
        int cntSuccess = 0;
        int cntFail = 0;

        List<Long> idList = Func.toLongList(ids);
        for (Long id : idList) {
            // Each id is deleted separately, so a false result for one id does not stop the loop.
            boolean res = messageJinzhimsgService.deleteById(id);
            if (res) cntSuccess++;
            else cntFail++;
        }

        // The reply is always a success, even when every deletion failed; the counts carry the
        // outcome, e.g. ids "1,2,3" with id 2 refused gives 删除2条，失败1条 followed by the fixed reason
        // text.
        return R.success(StrUtil.format("操作成功，删除{}条，失败{}条 ({})", cntSuccess, cntFail, "系统消息记录表数据已被使用，不可删除"));
	}

}
