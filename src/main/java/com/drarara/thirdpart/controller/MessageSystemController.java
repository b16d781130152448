/*
 * Serves REST endpoints under /message/system that read, page, create, update and logically delete
 * system message records. Each handler binds query parameters or a JSON body, passes it to
 * IMessageSystemService, and wraps the outcome in R: R.data for query results and R.status for the
 * boolean result of a write. Entities from the generic queries become MessageSystemVO through
 * MessageSystemWrapper, while the custom page query already returns VOs. The handlers share only
 * the injected service and need no call order.
 */
package com.drarara.thirdpart.controller;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.drarara.thirdpart.entity.MessageSystem;
import com.drarara.thirdpart.service.IMessageSystemService;
import com.drarara.thirdpart.vo.MessageSystemVO;
import com.drarara.thirdpart.wrapper.MessageSystemWrapper;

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
 * 系统消息记录表 控制器
 */
@PreAuth("permissionAllV2()")
@RestController
@AllArgsConstructor
@RequestMapping("/message/system")
@Api(value = "系统消息记录表", tags = "系统消息记录表接口")
public class MessageSystemController extends BladeController {

	private IMessageSystemService messageSystemService;

	/**
     * 详情
     */
    @ApiLog("详情 系统消息记录表")
	@GetMapping("/detail")
    @ApiOperationSupport(order = 1)
    @ApiOperation(value = "详情", notes = "传入messageSystem")
    public R<MessageSystemVO> detail(MessageSystem messageSystem) {
		// Fields bound from the request become the query conditions; MyBatis-Plus getOne with a
		// wrapper throws when more than one row matches, so callers must filter down to a single
		// record.
		MessageSystem detail = messageSystemService.getOne(Condition.getQueryWrapper(messageSystem));
		return R.data(MessageSystemWrapper.build().entityVO(detail));
    }

    /**
     * 分页
     */
    @ApiLog("分页 系统消息记录表")
	@GetMapping("/list")
    @ApiOperationSupport(order = 2)
    @ApiOperation(value = "分页", notes = "传入messageSystem")
    public R<IPage<MessageSystemVO>> list(MessageSystem messageSystem, Query query) {
        // Condition.getPage turns the paging parameters in Query into an IPage, and the bound
        // entity supplies the filter as in detail.
        IPage<MessageSystem> pages = messageSystemService.page(Condition.getPage(query), Condition.getQueryWrapper(messageSystem));
        return R.data(MessageSystemWrapper.build().pageVO(pages));
    }

    /**
     * 自定义分页 系统消息记录表
     */
    @ApiLog("自定义分页 系统消息记录表")
	@GetMapping("/page")
    @ApiOperationSupport(order = 3)
    @ApiOperation(value = "分页", notes = "传入messageSystem")
    public R<IPage<MessageSystemVO>> page(MessageSystemVO messageSystem, Query query) {
        // This runs the service's own paged query with the VO as filter and returns its rows as
        // they are, without MessageSystemWrapper.
        IPage<MessageSystemVO> pages = messageSystemService.selectMessageSystemPage(Condition.getPage(query), messageSystem);
        return R.data(pages);
    }

    /**
     * 新增 系统消息记录表
     */
    @ApiLog("新增 系统消息记录表")
	@PostMapping("/save")
    @ApiOperationSupport(order = 4)
    @ApiOperation(value = "新增", notes = "传入messageSystem")
    public R save(@Valid @RequestBody MessageSystem messageSystem) {
        // R.status reports success or failure from the service's boolean, not the saved record.
        return R.status(messageSystemService.save(messageSystem));
    }

    /**
     * 修改 系统消息记录表
     */
    @ApiLog("修改 系统消息记录表")
	@PostMapping("/update")
    @ApiOperationSupport(order = 5)
    @ApiOperation(value = "修改", notes = "传入messageSystem")
    public R update(@Valid @RequestBody MessageSystem messageSystem) {
        // Updates by primary key, so the body must carry the id.
        return R.status(messageSystemService.updateById(messageSystem));
    }

    /**
     * 新增或修改 系统消息记录表
     */
    @ApiLog("新增或修改 系统消息记录表")
	@PostMapping("/submit")
    @ApiOperationSupport(order = 6)
    @ApiOperation(value = "新增或修改", notes = "传入messageSystem")
    public R submit(@Valid @RequestBody MessageSystem messageSystem) {
        // MyBatis-Plus saveOrUpdate inserts when the id is absent, and otherwise updates or
        // inserts depending on whether that id already exists.
        return R.status(messageSystemService.saveOrUpdate(messageSystem));
    }
    
    /**
     * 删除 系统消息记录表
     */
    @ApiLog("删除 系统消息记录表")
	@PostMapping("/remove")
    @ApiOperationSupport(order = 7)
    @ApiOperation(value = "逻辑删除", notes = "传入ids")
    public R remove(@ApiParam(value = "主键集合", required = true) @RequestParam String ids) {
        // ids is a comma-separated string, for example "3,7" becomes [3, 7], and the records are
        // deleted logically.
        return R.status(messageSystemService.deleteLogic(Func.toLongList(ids)));
    }

}
