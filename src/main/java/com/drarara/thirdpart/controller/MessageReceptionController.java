/*
 * Exposes HTTP endpoints under /message/reception for received-message records: lookup, paging,
 * create, update, logical delete and processing. Each handler calls IMessageReceptionService and
 * returns an R response, with MessageReceptionWrapper used only for /detail and /list. Saving
 * through /submit goes to a custom service method that takes a view object, unlike the generic
 * save and update. Single-record processing reads the record's handled flag first and refuses one
 * already marked "1".
 */
package com.drarara.thirdpart.controller;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.drarara.thirdpart.entity.MessageReception;
import com.drarara.thirdpart.service.IMessageReceptionService;
import com.drarara.thirdpart.vo.MessageReceptionVO;
import com.drarara.thirdpart.wrapper.MessageReceptionWrapper;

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
 * 接收消息记录表 控制器
 *
 */
@RestController
@RequestMapping("/message/reception")
@Api(value = "接收消息记录表", tags = "接收消息记录表接口")
public class MessageReceptionController extends BladeController {

	/**
	 * Assigned by the constructor; all endpoints rely on it.
	 */
	private IMessageReceptionService messageReceptionService;

	/**
	 * 详情
	 */
	@ApiLog("详情 接收消息记录表")
	@GetMapping("/detail")
	@ApiOperationSupport(order = 1)
	@ApiOperation(value = "详情", notes = "传入messageReception")
	public R<MessageReceptionVO> detail(MessageReception messageReception) {
		// Non-null fields of the bound entity form the filter. More than one match makes the
		// default getOne throw instead of choosing a row.
		MessageReception detail = messageReceptionService.getOne(Condition.getQueryWrapper(messageReception));
		return R.data(MessageReceptionWrapper.build().entityVO(detail));
	}

	/**
	 * 列表
	 */
	@ApiLog("分页 接收消息记录表")
	@GetMapping("/list")
	@ApiOperationSupport(order = 2)
	@ApiOperation(value = "分页", notes = "传入messageReception")
	public R<IPage<MessageReceptionVO>> list(MessageReception messageReception, Query query) {
		// Query becomes a MyBatis-Plus page, and the wrapper turns each entity into a view object
		// while keeping the counts.
		IPage<MessageReception> pages = messageReceptionService.page(Condition.getPage(query), Condition.getQueryWrapper(messageReception));
		return R.data(MessageReceptionWrapper.build().pageVO(pages));
	}

	/**
	 * 自定义分页
	 */
	@ApiLog("自定义分页 接收消息记录表")
	@GetMapping("/page")
	@ApiOperationSupport(order = 3)
	@ApiOperation(value = "分页", notes = "传入messageReception")
	public R<IPage<MessageReceptionVO>> page(MessageReceptionVO messageReception, Query query) {
		// The custom service query already yields view objects, so the page is returned as is.
		IPage<MessageReceptionVO> pages = messageReceptionService.selectMessageReceptionPage(Condition.getPage(query), messageReception);
		return R.data(pages);
	}

	/**
	 * 新增
	 */
	@ApiLog("新增 接收消息记录表")
	@PostMapping("/save")
	@ApiOperationSupport(order = 4)
	@ApiOperation(value = "新增", notes = "传入messageReception")
	public R save(@Valid @RequestBody MessageReception messageReception) {
		// Validation runs on the body before the insert, and R.status reports the boolean outcome.
		return R.status(messageReceptionService.save(messageReception));
	}

	/**
	 * 修改
	 */
	@ApiLog("修改 接收消息记录表")
	@PostMapping("/update")
	@ApiOperationSupport(order = 5)
	@ApiOperation(value = "修改", notes = "传入messageReception")
	public R update(@Valid @RequestBody MessageReception messageReception) {
		// Needs the id in the body; zero affected rows is reported as failure.
		return R.status(messageReceptionService.updateById(messageReception));
	}

	/**
	 * 新增或修改
	 */
	@ApiLog("新增或修改 接收消息记录表")
	@PostMapping("/submit")
	@ApiOperationSupport(order = 6)
	@ApiOperation(value = "新增或修改", notes = "传入messageReception")
	public R submit(@Valid @RequestBody MessageReceptionVO messageReception) {
		// Unlike save and update, this binds a view object and calls a dedicated service method
		// instead of the generic saveOrUpdate. The boolean it returns sets the status.
		return R.status(messageReceptionService.saveOrUpdateMessageReception(messageReception));
	}

	/**
	 * 删除
	 */
	@ApiLog("删除 接收消息记录表")
	@PostMapping("/remove")
	@ApiOperationSupport(order = 7)
	@ApiOperation(value = "逻辑删除", notes = "传入ids")
	public R remove(@ApiParam(value = "主键集合", required = true) @RequestParam String ids) {
		// A comma-separated list such as "2,8" becomes [2, 8] before the logical delete.
		return R.status(messageReceptionService.deleteLogic(Func.toLongList(ids)));
	}

	/**
	 * 消息处理
	 */
	@ApiLog("批量消息处理 接收消息记录表")
	@PostMapping("/handleMessageBatch")
	@ApiOperationSupport(order = 8)
	@ApiOperation(value = "单条消息处理", notes = "传入ids")
	public R handleMessageBatch(@ApiParam(value = "主键集合", required = true) @RequestParam String ids) {
		// Parses the ids the same way as /remove and returns the service result as data, with no
		// handled-flag check at this level.
		return R.data( messageReceptionService.handleMessage(Func.toLongList(ids)));
	}

	/**
	 * 消息处理
	 */
	@ApiLog("单条消息处理 消息记录表")
	@PostMapping("/handleMessage")
	@ApiOperationSupport(order = 9)
	@ApiOperation(value = "单条消息处理", notes = "传入id")
	public R handleMessage(@ApiParam(value = "主键集合", required = true) @RequestParam  Long id) {
		// Loaded only for the handled-flag guard; the service is given the id.
		MessageReception entity = messageReceptionService.getById(id);
		if (entity != null) {
			// The flag is compared with the literal "1", null-safely. An empty flag or a missing
			// record does not block processing, and the id still reaches the service.
			if (StrUtil.equals(entity.getIsHandle() ,"1")) {
				return R.fail("消息已经处理过了，不能重复处理");
			}
		}
		// The boolean picks the reply message; no data is returned.
		boolean b = messageReceptionService.handleMessage(id);
		if (b) {
			return R.success("消息处理成功");
		}
		return R.fail("消息处理失败");
	}
	/**
	 * 全部消息处理
	 */
	@ApiLog("全部消息处理 消息记录表")
	@GetMapping("/handleMessageAll")
	@ApiOperationSupport(order = 9)
	@ApiOperation(value = "全部消息处理", notes = "")
	public R handleMessageAll() {
		// The argument-free overload lets the service choose which records to process, and its
		// result is returned as data.
		return R.data(messageReceptionService.handleMessage());

	}

	/**
	 * Spring supplies the service through this constructor.
	 */
	public MessageReceptionController(final IMessageReceptionService messageReceptionService) {
		this.messageReceptionService = messageReceptionService;
	}
}
