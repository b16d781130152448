/*
 * Declares a Feign client that asks the drarara-thirdpart service to bind an account, sending
 * openId, account and password as request parameters of a POST to /client/bind.
 */
package com.drarara.thirdpart.feign;

import org.springblade.core.tool.api.R;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

@FeignClient(value = "drarara-thirdpart")
public interface IWechatUserClient {
	String API_PREFIX = "/client";
	String BIND = API_PREFIX +"/bind";

	@PostMapping(BIND)
	R bindUser(@RequestParam("openId") String openId, @RequestParam("account") String account, @RequestParam("password") String password);
}
