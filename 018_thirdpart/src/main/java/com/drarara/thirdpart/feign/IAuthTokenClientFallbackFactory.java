/*
 * Builds a new fallback client for each failure and turns the exception message into an error code
 * and message. With FeignConfiguration's AuthErrorDecoder, that message is the raw error body,
 * which is parsed here as JSON.
 */
package com.drarara.thirdpart.feign;

import com.alibaba.fastjson.JSONObject;

import feign.hystrix.FallbackFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class IAuthTokenClientFallbackFactory implements FallbackFactory<IAuthTokenClient> {
	private static final Logger log = LoggerFactory.getLogger(IAuthTokenClientFallbackFactory.class);

	@Override
	public IAuthTokenClient create(Throwable throwable) {
		IAuthTokenClientFallback iAuthTokenClientFallback = new IAuthTokenClientFallback();
		log.error("登录失败，失败原因：{}",throwable.getMessage());
		JSONObject errorJson = null;
		// A message that is not JSON makes parseObject throw. The error is logged and an empty
		// object is used instead, so the getString calls below return null.
		try {
			errorJson = JSONObject.parseObject(throwable.getMessage());
		} catch (RuntimeException e) {
			log.error("登录失败原因无法解析：{}", e.getMessage());
		}
		if (errorJson == null) {
			errorJson = new JSONObject();
		}
		iAuthTokenClientFallback.setErrorCode(errorJson.getString("error"));
		String errorMsg = errorJson.getString("error_description");
		// Example: error_description "Bad credentials" contains "Bad" and becomes "wrong username
		// or password". A missing description becomes the generic "login failed".
		if (errorMsg != null && errorMsg.indexOf("Bad")>-1){
			errorMsg="用户名或密码错误";
		}
		iAuthTokenClientFallback.setErrorMsg(errorMsg == null ? "登录失败" : errorMsg);
		return iAuthTokenClientFallback;
	}
}
