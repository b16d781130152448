/*
 * Issues and checks six-digit email verification codes for each logged-in user, keeping the code
 * and a failure counter in Redis. sendCode builds the mail text from the email_msg_content
 * parameter and mails it. Only after a successful send does it store the code under a key built
 * from the current user id and clear earlier failures. checkCode compares against that key and
 * deletes it on a match or after the fifth wrong try.
 */
package com.drarara.smtp.api;

import cn.hutool.core.lang.Assert;

import com.drarara.smtp.mail.MailSenderSendRequest;
import com.drarara.smtp.service.MailSMTPSenderService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.security.SecureRandom;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.redis.cache.BladeRedis;
import org.springblade.core.secure.utils.SecureUtil;
import org.springblade.core.tool.api.R;
import org.springblade.core.tool.utils.ObjectUtil;
import org.springblade.system.cache.ParamCache;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/openApi/mail")
@Api(value = "邮件发送接口", tags = "邮件发送接口")
public class ApiMailCodeController {
    private static final Logger log = LoggerFactory.getLogger(ApiMailCodeController.class);
    private MailSMTPSenderService mailSMTPSenderService;
    private BladeRedis redisCache;

    @ApiLog("邮件验证码发送")
    @PostMapping("/sendCode")
    @ApiOperation(value = "邮件验证码发送", notes = "传入mailSenderSendRequest")
    public R sendCode(@RequestBody MailSenderSendRequest mailSenderSendRequest) {
        Assert.notEmpty(mailSenderSendRequest.getTo(), "收件人不能为空");
        String content = ParamCache.getValue("email_msg_content");
        if (ObjectUtil.isEmpty(content)) {
            return R.fail("请联系管理员配置消息提醒内容！");
        }
        String to = mailSenderSendRequest.getTo();
        // 六位验证码
        int randomNumber = new SecureRandom().nextInt(900000) + 100000;
        // The parameter is split as template_expiry. For "Your code is $$_300" the mail reads
        // "Your code is 123456" and the code is cached with expiry 300.
        String[] msg = content.split("_");
        String text = msg[0].replace("$$",String.valueOf(randomNumber));
        boolean bool = mailSMTPSenderService.sendMail(to, "动态验证码", text);
        if (bool) {
            redisCache.setEx("third-part::msg_verify_code:" + SecureUtil.getUserId(), randomNumber, Long.valueOf(msg[1]));
            // Clearing the counter gives a freshly sent code a full five attempts.
            redisCache.del("third-part::msg_verify_code:" + SecureUtil.getUserId() + ":fails");
        }
        return R.status(bool);
    }

    @ApiLog("邮件验证码验证")
    @GetMapping("/checkCode")
    @ApiOperation(value = "邮件验证码验证", notes = "验证码code")
    public R checkCode(String code) {
        String key = "third-part::msg_verify_code:" + SecureUtil.getUserId();
        Object cacheCode = redisCache.get(key);
        if (ObjectUtil.isEmpty(cacheCode)) {
            return R.fail("动态验证码过期！");
        }
        if (Objects.equals(code, String.valueOf(cacheCode))) {
            redisCache.del(key);
            return R.success("验证成功！");
        } else {
            // 连续错误5次后验证码作废
            Integer fails = redisCache.get(key + ":fails");
            // The count goes 1, 2, 3, 4. On the fifth wrong entry the code itself is deleted, so
            // later checks report it expired until a new code is sent.
            fails = fails == null ? 1 : fails + 1;
            if (fails >= 5) {
                redisCache.del(key);
            }
            // Each miss refreshes the counter with a 600 expiry, so misses spaced further apart
            // than that start over from 1.
            redisCache.setEx(key + ":fails", fails, 600L);
            return R.fail("验证码错误！");
        }
    }

    public ApiMailCodeController(final MailSMTPSenderService mailSMTPSenderService, final BladeRedis redisCache) {
        this.mailSMTPSenderService = mailSMTPSenderService;
        this.redisCache = redisCache;
    }
}
