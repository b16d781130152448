/*
 * Exposes message dispatch endpoints that hand the work to the message services and utility
 * classes. The two scheduled GET triggers first read the set of enabled message type codes and
 * stop if it is empty. They then let the reception service distribute pending messages, push each
 * type, and return the summed push count. The POST endpoints queue one or many messages through
 * the reception service, and a lookup returns the enabled type list.
 */
package com.drarara.thirdpart.api;

import com.drarara.thirdpart.entity.MessageConfig;
import com.drarara.thirdpart.service.IMessageConfigService;
import com.drarara.thirdpart.service.IMessageReceptionService;
import com.drarara.thirdpart.utils.MessageConfigUtils;
import com.drarara.thirdpart.utils.MessageHandleUtils;
import com.drarara.thirdpart.vo.MessageReceptionVO;

import io.swagger.annotations.Api;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.tool.api.R;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 第三方 消息接口调用  Api
 */
@RestController
@AllArgsConstructor
@RequestMapping("/v1/api/message")
@Api(value = "消息接口调用", tags = "第三方 消息接口调用  Api")
public class ApiMessageController {

    private static final Logger log = LoggerFactory.getLogger(ApiMessageController.class);
    private IMessageConfigService messageConfigService;
    private IMessageReceptionService messageReceptionService;

    @GetMapping("/sendMessage")
    @ApiLog("定时任务触发消息发送")
    public R sendMessage() {
        Set<String> messageType = MessageConfigUtils.getMessageType();
        if (messageType.isEmpty()) {
            return R.fail("没有开启的消息配置");
        }
        // The count distributed here is only logged; the response reports the push count j
        // instead.
        int i = messageReceptionService.handleMessage();
        log.info("本次分发消息{}条", i);
        // Calls sendMessageByTypeCode once per enabled type and adds the returned counts, e.g.
        // types returning 3 and 2 give "本次推送消息:5条".
        int j = messageType.stream().mapToInt(MessageHandleUtils::sendMessageByTypeCode).sum();
        return R.success("本次推送消息:" + j + "条");
    }

    @GetMapping("/getMessageConfigList")
    @ApiLog("获取已开启的消息类型")
    public R getMessageConfigList() {
        MessageConfig messageConfig = new MessageConfig();
        // "1" limits the list to enabled configurations only.
        messageConfig.setEnabled("1");
        List<Map<String, String>> messageTypeList = messageConfigService.getMessageTypeList(messageConfig);
        return R.data(messageTypeList);
    }

    /**
     * 发送单条消息 saveOrUpdateMessageReception(messageReceptionVO)
     *
     * @param messageReceptionVO 参数
     * @return R
     */
    @PostMapping("/sendMessageOne")
    @ApiLog("发送一条消息")
    public R sendMessageOne(@RequestBody MessageReceptionVO messageReceptionVO) {
        // R.status turns the service's boolean into a success or failure response that carries no
        // data.
        return R.status(messageReceptionService.saveOrUpdateMessageReception(messageReceptionVO));
    }

    /**
     * 发送多条消息
     *
     * @param messageReceptionVO 参数
     * @return R
     */
    @PostMapping("/sendMessageMany")
    @ApiLog("发送多条消息")
    public R sendMessageMany(@RequestBody List<MessageReceptionVO> messageReceptionVO) {
        // The whole list goes to the service in one call, and its single boolean decides the
        // status.
        return R.status(messageReceptionService.saveBatchMessageReception(messageReceptionVO));
    }

    @GetMapping("/sendMessageShort")
    @ApiLog("定时任务触发短信发送")
    public R sendMessageShort() {

        Set<String> messageType = MessageConfigUtils.getMessageType();
        if (messageType.isEmpty()) {
            return R.fail("没有开启的消息配置");
        }
        int i = messageReceptionService.handleMessageShort();
        log.info("本次分发消息{}条", i);

        // Same flow as sendMessage, but through the Short variants of distribution and push.
        int j = messageType.stream().mapToInt(MessageHandleUtils::sendMessageByTypeCodeShort).sum();

        return R.success("本次推送消息:" + j + "条");
    }


}
