/*
 * Exposes HTTP endpoints under /message/dingtalk that read, page, create, update and remove
 * DingTalk message records, and that trigger sending them and checking their delivery. Every
 * handler hands its work to the injected IMessageDingTalkService and wraps the return in R. The
 * detail and list endpoints turn entities into view objects through MessageDingTalkWrapper. The
 * controller keeps no state beyond the service reference, and its only check of its own is the
 * already-sent guard in the single send.
 */
package com.drarara.thirdpart.controller;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.constant.ConstantMessage;
import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.drarara.thirdpart.entity.MessageDingTalk;
import com.drarara.thirdpart.service.IMessageDingTalkService;
import com.drarara.thirdpart.vo.MessageDingTalkVO;
import com.drarara.thirdpart.wrapper.MessageDingTalkWrapper;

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
 * 钉钉消息记录表 控制器
 */
@RestController
@RequestMapping("/message/dingtalk")
@Api(value = "钉钉消息记录表", tags = "钉钉消息记录表接口")
@AllArgsConstructor
public class MessageDingTalkController extends BladeController {

    private IMessageDingTalkService messageDingTalkService;

    /**
     * 详情
     */
    @ApiLog("详情 钉钉消息记录表")
    @GetMapping("/detail")
    @ApiOperationSupport(order = 1)
    @ApiOperation(value = "详情", notes = "传入messageGzh")
    public R<MessageDingTalkVO> detail(MessageDingTalk messageDingTalk) {
        // The query wrapper is built from the fields bound from request parameters; MyBatis-Plus
        // getOne raises an error when more than one row matches, and yields null when none does.
        MessageDingTalk detail = messageDingTalkService.getOne(Condition.getQueryWrapper(messageDingTalk));
        return R.data(MessageDingTalkWrapper.build().entityVO(detail));
    }

    /**
     * 分页
     */
    @ApiLog("分页 钉钉消息记录表")
    @GetMapping("/list")
    @ApiOperationSupport(order = 2)
    @ApiOperation(value = "分页", notes = "传入messageGzh")
    public R<IPage<MessageDingTalkVO>> list(MessageDingTalk messageDingTalk, Query query) {
        // Condition.getPage turns the paging values in Query into a MyBatis-Plus page, and pageVO
        // converts each entity to a view object while keeping the page totals.
        IPage<MessageDingTalk> pages = messageDingTalkService.page(Condition.getPage(query), Condition.getQueryWrapper(messageDingTalk));
        return R.data(MessageDingTalkWrapper.build().pageVO(pages));
    }

    /**
     * 自定义分页
     */
    @ApiLog("自定义分页 钉钉消息记录表")
    @GetMapping("/page")
    @ApiOperationSupport(order = 3)
    @ApiOperation(value = "分页", notes = "传入messageDingTalk")
    public R<IPage<MessageDingTalkVO>> page(MessageDingTalkVO messageDingTalk, Query query) {
        // Filtering is done by the service's own query with the view object as criteria, and it
        // already returns view objects, so no wrapper step follows.
        IPage<MessageDingTalkVO> pages = messageDingTalkService.selectMessageDingTalkPage(Condition.getPage(query), messageDingTalk);
        return R.data(pages);
    }

    /**
     * 新增
     */
    @ApiLog("新增 钉钉消息记录表")
    @PostMapping("/save")
    @ApiOperationSupport(order = 4)
    @ApiOperation(value = "新增", notes = "传入messageDingTalk")
    public R save(@Valid @RequestBody MessageDingTalk messageDingTalk) {
        return R.status(messageDingTalkService.save(messageDingTalk));
    }

    /**
     * 修改
     */
    @ApiLog("修改 钉钉消息记录表")
    @PostMapping("/update")
    @ApiOperationSupport(order = 5)
    @ApiOperation(value = "修改", notes = "传入messageDingTalk")
    public R update(@Valid @RequestBody MessageDingTalk messageDingTalk) {
        return R.status(messageDingTalkService.updateById(messageDingTalk));
    }

    /**
     * 新增或修改
     */
    @ApiLog("新增或修改 钉钉消息记录表")
    @PostMapping("/submit")
    @ApiOperationSupport(order = 6)
    @ApiOperation(value = "新增或修改", notes = "传入messageDingTalk")
    public R submit(@Valid @RequestBody MessageDingTalk messageDingTalk) {
        // MyBatis-Plus saveOrUpdate inserts when the body has no id or no row has that id, and
        // updates otherwise.
        return R.status(messageDingTalkService.saveOrUpdate(messageDingTalk));
    }


    /**
     * 删除
     */
    @ApiLog("删除 钉钉消息记录表")
    @PostMapping("/remove")
    @ApiOperationSupport(order = 7)
    @ApiOperation(value = "逻辑删除", notes = "传入ids")
    public R remove(@ApiParam(value = "主键集合", required = true) @RequestParam String ids) {
        // ids is a comma-separated list of keys, so "3,7" becomes [3, 7].
        return R.status(messageDingTalkService.deleteLogic(Func.toLongList(ids)));
    }

    @ApiLog("消息推送 钉钉消息记录表")
    @PostMapping("/sendMessageBatch")
    @ApiOperationSupport(order = 8)
    @ApiOperation(value = "消息推送--批量推送", notes = "传入ids")
    public R sendMessageBatch(@ApiParam(value = "主键集合", required = true) @RequestParam String ids) {
        // The service's result is returned as data rather than mapped to a status, and no
        // already-sent check is made for these ids.
        return R.data(messageDingTalkService.sendMessage(Func.toLongList(ids)));
    }

    /**
     * 消息推送
     */
    @ApiLog("消息推送 钉钉消息记录表")
    @PostMapping("/sendMessage")
    @ApiOperationSupport(order = 9)
    @ApiOperation(value = "消息推送--单条推送", notes = "传入id")
    public R sendMessage(@ApiParam(value = "主键集合", required = true) @RequestParam Long id) {
        // 验证消息是否已经推送成功
        MessageDingTalk entity = messageDingTalkService.getById(id);
        // StrUtil.equals is null-safe, so a record with no status compares unequal and goes on to
        // be sent. Only a status equal to the success constant is refused, and a missing record is
        // not stopped here.
        if (entity != null && StrUtil.equals(entity.getSendStatus(),ConstantMessage.MESSAGE_SEND_STATUS_SUCCESS)){
            return R.fail("消息已经推送成功，不能重复推送");
        }
        // The service's boolean is mapped to a success or failure message.
        boolean b = messageDingTalkService.sendMessage(id);
        if (b){
            return R.success("消息推送成功");
        } else {
            return R.fail("消息推送失败");
        }
    }

    @ApiLog("全部消息推送 钉钉消息记录表")
    @GetMapping("/sendMessageAll")
    @ApiOperationSupport(order = 9)
    @ApiOperation(value = "消息推送--全部", notes = "")
    public R sendMessageAll() {
        // Takes no ids; the service chooses which records to send, and its return goes back as
        // data.
        return R.data(messageDingTalkService.sendMessage());
    }

    @ApiLog("更新消息发送状态 钉钉消息记录表")
    @GetMapping("/updateSendMessageStatus")
    @ApiOperationSupport(order = 9)
    @ApiOperation(value = "更新消息发送状态--全部", notes = "")
    public R updateSendMessageStatus() {
        return R.data(messageDingTalkService.updateSendMessageStatus());
    }

    @ApiLog("单条查询消息发送状态 钉钉消息记录表")
    @GetMapping("/querySendMessageStatus")
    @ApiOperationSupport(order = 9)
    @ApiOperation(value = "单条查询消息发送状态--单条", notes = "")
    public R querySendMessageStatus(Long id) throws Exception {
        // id is bound from a plain query parameter, so it may be absent and arrive as null; any
        // exception from the service leaves the handler.
        return R.data(messageDingTalkService.querySendMessageStatus(id));
    }

    @ApiLog("单条查询消息发送结果 钉钉消息记录表")
    @GetMapping("/querySendMessageResult")
    @ApiOperationSupport(order = 9)
    @ApiOperation(value = "单条查询消息发送结果--单条", notes = "")
    public R querySendMessageResult(Long id) throws Exception {
        // Bound like the status query, but asks the service for that record's send result.
        return R.data(messageDingTalkService.querySendMessageResult(id));
    }

}
