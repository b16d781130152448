/*
 * Turns a failed token request into a fallback client holding an error code and message, logging
 * the failure and reading the exception message as JSON when it parses. Fields missing from that
 * JSON leave the code null and the message set to a generic login-failed text.
 */
package com.drarara.thirdpart.feign;

import com.alibaba.fastjson.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.openfeign.FallbackFactory;
import org.springframework.stereotype.Component;

@Component
public class IAuthTokenClientFallbackFactory implements FallbackFactory<IAuthTokenClient> {
    private static final Logger LOGGER = LoggerFactory.getLogger(IAuthTokenClientFallbackFactory.class);

    @Override
    public IAuthTokenClient create(Throwable throwable) {
        IAuthTokenClientFallback authTokenClientFallback = new IAuthTokenClientFallback();
        LOGGER.error("登录失败，失败原因：{}",throwable.getMessage());
        JSONObject jsonObject;
        try {
            // Parse failures are swallowed, so a message that is not JSON still yields a fallback.
            jsonObject = JSONObject.parseObject(throwable.getMessage());
        } catch (RuntimeException e) {
            jsonObject = null;
        }
        // An empty object lets the getString calls below run without null checks.
        if (jsonObject == null) {
            jsonObject = new JSONObject();
        }
        authTokenClientFallback.setErrorCode(jsonObject.getString("error"));
        String errorMsg = jsonObject.getString("error_description");
        // Any description containing "Bad" (case-sensitive) is replaced by a fixed message saying
        // the username or password is wrong.
        if (errorMsg != null && errorMsg.indexOf("Bad") > -1){
            errorMsg = "用户名或密码错误";
        }
        // A message with no "error_description", for example plain text, ends up with the generic
        // login-failed text.
        authTokenClientFallback.setErrorMsg(errorMsg == null ? "登录失败" : errorMsg);
        return authTokenClientFallback;
    }
}
