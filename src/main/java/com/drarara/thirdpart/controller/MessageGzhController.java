/*
 * Exposes HTTP endpoints under /message/gzh that read, page, create, update and remove
 * official-account message records and trigger sending them. Each handler passes its work to the
 * injected IMessageGzhService and wraps the return in R, converting entities to view objects
 * through MessageGzhWrapper on the detail and list paths. The only state is the service reference,
 * set through the Lombok constructor. The single send endpoint is the only one that checks a
 * record before calling the service.
 */
package com.drarara.thirdpart.controller;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.constant.ConstantMessage;
import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.drarara.thirdpart.entity.MessageGzh;
import com.drarara.thirdpart.service.IMessageGzhService;
import com.drarara.thirdpart.vo.MessageGzhVO;
import com.drarara.thirdpart.wrapper.MessageGzhWrapper;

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
 * 公众号消息记录表 控制器
 */
@RestController
@RequestMapping("/message/gzh")
@Api(value = "公众号消息记录表", tags = "公众号消息记录表接口")
@AllArgsConstructor
public class MessageGzhController extends BladeController {

    private IMessageGzhService messageGzhService;

    /**
     * 详情
     */
    @ApiLog("详情 公众号消息记录表")
    @GetMapping("/detail")
    @ApiOperationSupport(order = 1)
    @ApiOperation(value = "详情", notes = "传入messageGzh")
    public R<MessageGzhVO> detail(MessageGzh messageGzh) {
        // The non-null request fields bound into messageGzh become equality filters; more than one
        // match makes getOne raise an error, and no match gives null.
        MessageGzh detail = messageGzhService.getOne(Condition.getQueryWrapper(messageGzh));
        return R.data(MessageGzhWrapper.build().entityVO(detail));
    }

    /**
     * 分页
     */
    @ApiLog("分页 公众号消息记录表")
    @GetMapping("/list")
    @ApiOperationSupport(order = 2)
    @ApiOperation(value = "分页", notes = "传入messageGzh")
    public R<IPage<MessageGzhVO>> list(MessageGzh messageGzh, Query query) {
        // Query carries the page number and size, which Condition.getPage turns into the page
        // object the service fills.
        IPage<MessageGzh> pages = messageGzhService.page(Condition.getPage(query), Condition.getQueryWrapper(messageGzh));
        return R.data(MessageGzhWrapper.build().pageVO(pages));
    }

    /**
     * 自定义分页
     */
    @ApiLog("自定义分页 公众号消息记录表")
    @GetMapping("/page")
    @ApiOperationSupport(order = 3)
    @ApiOperation(value = "分页", notes = "传入messageGzh")
    public R<IPage<MessageGzhVO>> page(MessageGzhVO messageGzh, Query query) {
        // The service runs its own query and returns view objects directly, so the result is not
        // passed through the wrapper.
        IPage<MessageGzhVO> pages = messageGzhService.selectMessageGzhPage(Condition.getPage(query), messageGzh);
        return R.data(pages);
    }

    /**
     * 新增
     */
    @ApiLog("新增 公众号消息记录表")
    @PostMapping("/save")
    @ApiOperationSupport(order = 4)
    @ApiOperation(value = "新增", notes = "传入messageGzh")
    public R save(@Valid @RequestBody MessageGzh messageGzh) {
        return R.status(messageGzhService.save(messageGzh));
    }

    /**
     * 修改
     */
    @ApiLog("修改 公众号消息记录表")
    @PostMapping("/update")
    @ApiOperationSupport(order = 5)
    @ApiOperation(value = "修改", notes = "传入messageGzh")
    public R update(@Valid @RequestBody MessageGzh messageGzh) {
        return R.status(messageGzhService.updateById(messageGzh));
    }

    /**
     * 新增或修改
     */
    @ApiLog("新增或修改 公众号消息记录表")
    @PostMapping("/submit")
    @ApiOperationSupport(order = 6)
    @ApiOperation(value = "新增或修改", notes = "传入messageGzh")
    public R submit(@Valid @RequestBody MessageGzh messageGzh) {
        // MyBatis-Plus saveOrUpdate updates when the body's id matches an existing row and inserts
        // otherwise, including when id is null.
        return R.status(messageGzhService.saveOrUpdate(messageGzh));
    }


    /**
     * 删除
     */
    @ApiLog("删除 公众号消息记录表")
    @PostMapping("/remove")
    @ApiOperationSupport(order = 7)
    @ApiOperation(value = "逻辑删除", notes = "传入ids")
    public R remove(@ApiParam(value = "主键集合", required = true) @RequestParam String ids) {
        // Func.toLongList splits the comma-separated ids, so "5,9" is passed on as [5, 9].
        return R.status(messageGzhService.deleteLogic(Func.toLongList(ids)));
    }

    @ApiLog("消息推送 公众号消息记录表")
    @PostMapping("/sendMessageBatch")
    @ApiOperationSupport(order = 8)
    @ApiOperation(value = "消息推送--批量推送", notes = "传入ids")
    public R sendMessageBatch(@ApiParam(value = "主键集合", required = true) @RequestParam String ids) {
        // Whatever the service returns for the batch is sent back as data, and these ids are not
        // checked for an earlier successful send.
        return R.data(messageGzhService.sendMessage(Func.toLongList(ids)));
    }

    /**
     * 消息推送
     */
    @ApiLog("消息推送 公众号消息记录表")
    @PostMapping("/sendMessage")
    @ApiOperationSupport(order = 9)
    @ApiOperation(value = "消息推送--单条推送", notes = "传入id")
    public R sendMessage(@ApiParam(value = "主键集合", required = true) @RequestParam Long id) {
        // 验证消息是否已经推送成功
        MessageGzh entity = messageGzhService.getById(id);
        // A null status does not equal the success constant under StrUtil.equals, so that record
        // is still sent. A record that is not found also reaches the service.
        if (entity != null && StrUtil.equals(entity.getSendStatus(),ConstantMessage.MESSAGE_SEND_STATUS_SUCCESS)){
            return R.fail("消息已经推送成功，不能重复推送");
        }
        // The boolean from the service picks the success or failure message.
        boolean b = messageGzhService.sendMessage(id);
        if (b){
            return R.success("消息推送成功");
        } else {
            return R.fail("消息推送失败");
        }
    }

    @ApiLog("全部消息推送 公众号消息记录表")
    @GetMapping("/sendMessageAll")
    @ApiOperationSupport(order = 9)
    @ApiOperation(value = "消息推送--全部", notes = "")
    public R sendMessageAll() {
        // Takes no parameters; the service decides which records to send, and its result is
        // returned as data.
        return R.data(messageGzhService.sendMessage());
    }

}
