/*
 * Exposes the current user's addition messages: a paged list and an unread count. Both endpoints
 * take the account from the authenticated session rather than from request input. The list
 * endpoint fills that account into the filter before delegating the paged query to the service.
 * The count endpoint returns the service's response as-is.
 */
package com.drarara.thirdpart.api;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.service.IMessageSystemAdditionService;
import com.drarara.thirdpart.vo.MessageSystemAdditionVO;

import io.swagger.annotations.Api;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.mp.support.Condition;
import org.springblade.core.mp.support.Query;
import org.springblade.core.secure.utils.AuthUtil;
import org.springblade.core.tool.api.R;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 系统消息接口调用
 *
 */
@RestController
@AllArgsConstructor
@RequestMapping("/v1/api/message/sys/addition")
@Api(value = "系统消息接口调用", tags = "第三方 系统消息接口调用Api")
@RefreshScope
public class ApiSystemMessageAdditionController {
    private static final Logger log = LoggerFactory.getLogger(ApiSystemMessageAdditionController.class);

    /**
     * This service performs all storage access for both endpoints.
     */
    @Autowired
    private IMessageSystemAdditionService messageSystemService;

    @GetMapping("/list")
    @ApiLog("我的消息列表")
    public R messageList( MessageSystemAdditionVO messageSystem, Query query)  {
        String userAccount = AuthUtil.getUserAccount();
        // Without a logged-in account the list endpoint fails instead of querying.
        if(StrUtil.isBlank(userAccount)){
            return R.fail("未获取到当前用户");
        }
        // This overwrites any personNo supplied in the request, so callers only ever see their own
        // messages.
        messageSystem.setPersonNo(userAccount);
        // Condition.getPage turns the page and size values from the query into the page object the
        // service fills.
        IPage<MessageSystemAdditionVO> messageSystemVOIPage = messageSystemService.selectMessageSystemAdditionPage(Condition.getPage(query), messageSystem);
        return R.data(messageSystemVOIPage);
    }

    @GetMapping("/unReadCount")
    @ApiLog("我的未读消息个数")
    public R unReadCount() {
        String userAccount = AuthUtil.getUserAccount();
        // Unlike list, this endpoint does no blank check here; the account goes straight to the
        // service, which builds the response itself.
        return messageSystemService.getUnReadCount(userAccount);
    }

}
