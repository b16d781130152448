/*
 * Implements the message client endpoints. sendMessage checks which message types are enabled,
 * calls the reception service's handleMessage, then pushes once per type through
 * MessageHandleUtils only if handleMessage reported more than zero, and replies with the summed
 * count. The other three methods list enabled message types or store incoming messages, returning
 * the service's result as R.
 */
package com.drarara.thirdpart.feign;

import com.drarara.thirdpart.entity.MessageConfig;
import com.drarara.thirdpart.service.IMessageConfigService;
import com.drarara.thirdpart.service.IMessageReceptionService;
import com.drarara.thirdpart.utils.MessageConfigUtils;
import com.drarara.thirdpart.utils.MessageHandleUtils;
import com.drarara.thirdpart.vo.MessageReceptionVO;

import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springblade.core.tool.api.R;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.annotations.ApiIgnore;

@ApiIgnore
@RestController
@AllArgsConstructor
@Slf4j
public class SendMessageClient implements ISendMessageClient {

    private IMessageReceptionService messageReceptionService;

    private IMessageConfigService messageConfigService;


    @Override
    public R sendMessage() {
        Set<String> messageType = MessageConfigUtils.getMessageType();
        // With no enabled type the method stops before handleMessage, so nothing is handled or
        // pushed.
        if (messageType.isEmpty()) {
            return R.fail("没有开启的消息配置");
        }
        int i = messageReceptionService.handleMessage();
        log.info("本次分发消息{}条", i);
        // j stays 0 when handleMessage reports 0; for example, i = 3 with types A and B returning
        // 2 and 1 gives j = 3.
        int j = 0;
        if (i > 0) {
            // Each type code is pushed in turn and the per-type counts are added, even when some
            // types return 0.
            j = messageType.stream().mapToInt(MessageHandleUtils::sendMessageByTypeCode).sum();
        }
        return R.success("本次推送消息:" + j + "条");
    }

    @Override
    public R getSendTypeList() {
        MessageConfig messageConfig = new MessageConfig();
        // Only configurations with enabled set to "1" are passed to the listing.
        messageConfig.setEnabled("1");
        return R.data(messageConfigService.getMessageTypeList(messageConfig));
    }

    @Override
    public R sendMessageOne(MessageReceptionVO messageReception) {
        // R.status turns the service's boolean into a success or failure reply.
        return R.status(messageReceptionService.saveOrUpdateMessageReception(messageReception));
    }

    @Override
    public R sendMessageList(List<MessageReceptionVO> MessageReceptionList) {
        return R.status(messageReceptionService.saveBatchMessageReception(MessageReceptionList));
    }
}
