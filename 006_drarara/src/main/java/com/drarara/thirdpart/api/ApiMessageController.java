/*
 * Runs scheduled message distribution and push, and lets callers list enabled message types and
 * save receptions. `sendMessage` first gets the enabled type codes from `MessageConfigUtils` and
 * stops if there are none. It then has `messageReceptionService` distribute pending receptions.
 * Last, it sums the counts that `MessageHandleUtils.sendMessageByTypeCode` returns for each type.
 * When the system parameter `leaveDataSourcesType` is "1", the two version counters read through
 * `DormStayFeign` decide whether anything runs, and the counter that triggered a run is reset
 * afterwards. `sendMessageShort` follows the same two steps with the short-message variants.
 */
package com.drarara.thirdpart.api;

import com.alibaba.fastjson.JSON;
import com.drarara.thirdpart.dormitory.feign.DormStayFeign;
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
import org.springblade.core.tool.utils.Func;
import org.springblade.system.cache.SysCache;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/api/message")
@AllArgsConstructor
@Api(value = "消息接口调用", tags = "第三方 消息接口调用  Api")
public class ApiMessageController {
    private static final Logger log = LoggerFactory.getLogger(ApiMessageController.class);

    private IMessageConfigService messageConfigService;

    private IMessageReceptionService messageReceptionService;

    /**
     * Used only when `leaveDataSourcesType` is "1", to read and reset named version counters.
     */
    private DormStayFeign dormStayFeign;


    /**
     * 定时任务触发消息发送
     */
    @GetMapping("/sendMessage")
    @ApiLog("定时任务触发消息发送")
    public R sendMessage() {
        // An empty set ends the call with a failure before any distribution, so nothing is
        // dispatched while no type is enabled.
        Set<String> messageType = MessageConfigUtils.getMessageType();
        //判断是否有开启的消息类型
        if (messageType.isEmpty()) {
            return R.fail("没有开启的消息配置");
        }
        //判断 是否有汇总消息 或实时消息
        String leaveDataSourcesType = SysCache.getParamByKey("leaveDataSourcesType");
        // Every path inside this branch returns, so the ungated distribution below runs only when
        // the parameter is missing or not "1".
        if (leaveDataSourcesType != null && "1".equals(leaveDataSourcesType)) {
            // A run starts only for a successful response whose data parses as a long above 0;
            // non-numeric data makes `Long.valueOf` throw `NumberFormatException`.
            R res1 = dormStayFeign.doDealdateflagByName("dorm_send_totalmessage_ver");
            log.info("--res1 " + JSON.toJSONString(res1));
            if (Func.isNotEmpty(res1) && res1.isSuccess() ) {
                if (Func.isNotEmpty(res1.getData()) && Long.valueOf(res1.getData().toString()) > 0) {
                    // The summary run passes "" and the real-time run passes "1"; the returned
                    // count is only logged, while the response reports the push count.
                    int i = messageReceptionService.handleMessage2("");
                    log.info("汇总消息-本次分发消息{}条", i);
                    //生成消息
                    int j = messageType.stream().mapToInt(MessageHandleUtils::sendMessageByTypeCode).sum();
                    //将ver重置为0
                    dormStayFeign.updateVerByName("dorm_send_totalmessage_ver", 0L);
                    // Returning here skips the real-time check in the same call: with both
                    // counters at 2, this call handles the summary and a later call handles
                    // real-time.
                    return R.success("汇总消息-本次推送消息:" + j + "条");
                } else {
                    log.info("汇总消息-标记 " + res1.getData() + "，本次分发消息不处理");
                }
            }
            R res2 = dormStayFeign.doDealdateflagByName("dorm_send_realtimemessage_ver");
            log.info("--res2 " + JSON.toJSONString(res2));
            if (Func.isNotEmpty(res2)&& res2.isSuccess()) {
                if (Func.isNotEmpty(res2.getData()) && Long.valueOf(res2.getData().toString()) > 0) {
                    int i = messageReceptionService.handleMessage2("1");
                    log.info("实时消息-本次分发消息{}条", i);
                    //生成消息
                    int j = messageType.stream().mapToInt(MessageHandleUtils::sendMessageByTypeCode).sum();
                    //将ver重置为0
                    dormStayFeign.updateVerByName("dorm_send_realtimemessage_ver", 0L);
                    return R.success("实时消息-本次推送消息:" + j + "条");
                } else {
                    log.info("实时消息-标记 " + res2.getData() + "，本次分发消息不处理");
                }
            }
            // Reached when neither counter was positive or both lookups failed.
            return R.success("本次推送消息:" + 0 + "条");
        }

        //消息分发
        int i = messageReceptionService.handleMessage();
        log.info("本次分发消息{}条", i);
        //生成消息
        int j = messageType.stream().mapToInt(MessageHandleUtils::sendMessageByTypeCode).sum();
        return R.success("本次推送消息:" + j + "条");

    }

    /**
     * 获取已开启的消息类型
     */
    @GetMapping("/getMessageConfigList")
    @ApiLog("获取已开启的消息类型")
    public R getMessageConfigList() {
        // The filter asks `getMessageTypeList` for enabled configs only.
        MessageConfig messageConfig = new MessageConfig();
        messageConfig.setEnabled("1");
        //获取已开启的消息类型
        List<Map<String, String>> messageTypeList = messageConfigService.getMessageTypeList(messageConfig);
        return R.data(messageTypeList);
    }

    /**
     * 发送一条消息
     */
    @PostMapping("/sendMessageOne")
    @ApiLog("发送一条消息")
    public R sendMessageOne(@RequestBody MessageReceptionVO messageReceptionVO) {
        // `R.status` maps the service's boolean result to a success or failure response.
        return R.status(messageReceptionService.saveOrUpdateMessageReception(messageReceptionVO));
    }

    /**
     * 发送多条消息
     */
    @PostMapping("/sendMessageMany")
    @ApiLog("发送多条消息")
    public R sendMessageMany(@RequestBody List<MessageReceptionVO> messageReceptionVO) {
        return R.status(messageReceptionService.saveBatchMessageReception(messageReceptionVO));
    }

    /**
     * 定时任务触发短信发送
     */
    @GetMapping("/sendMessageShort")
    @ApiLog("定时任务触发短信发送")
    public R sendMessageShort() {
        Set<String> messageType = MessageConfigUtils.getMessageType();
        //判断是否有开启的消息类型
        if (messageType.isEmpty()) {
            return R.fail("没有开启的消息配置");
        }
        //消息分发
        int i = messageReceptionService.handleMessageShort();
        log.info("本次分发消息{}条", i);
        //生成消息
        int j = messageType.stream().mapToInt(MessageHandleUtils::sendMessageByTypeCodeShort).sum();
        return R.success("本次推送消息:" + j + "条");
    }
}
