/*
 * Feign client for the drarara-thirdpart service that links an openId to an account through POST
 * /client/bind, or removes the link for a user id through POST /client/unbind.
 */
package com.drarara.thirdpart.feign;

import org.springblade.core.tool.api.R;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

@FeignClient("drarara-thirdpart")
public interface IWechatUserClient {

	String API_PREFIX = "/client";
	String BIND = API_PREFIX + "/bind";
	String UNBIND = API_PREFIX + "/unbind";

	/**
	 * Every argument, password included, is sent as a named request parameter; the raw R gives
	 * callers no typed payload.
	 */
	@PostMapping(BIND)
	R bindUser(@RequestParam("openId") String openId, @RequestParam("account")String account,
			   @RequestParam("password")String password, @RequestParam("appId")String appId,
			   @RequestParam("tenantId")String tenantId, @RequestParam("service")String service);

	@PostMapping(UNBIND)
	R unbind(@RequestParam("openId") String openId, @RequestParam("userId") Long userId);
}
