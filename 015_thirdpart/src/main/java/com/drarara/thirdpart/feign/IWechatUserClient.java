package com.drarara.thirdpart.feign;

import org.springblade.core.tool.api.R;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 微信用户 API接口
 */
@FeignClient(
	value = "drarara-thirdpart"
)
public interface IWechatUserClient {

	/**
	 * Every path in this client is built on this prefix, so changing it moves every request this
	 * client sends.
	 */
	String API_PREFIX = "/client";
	/**
	 * Resolves to "/client/bind"; the provider service must serve this exact path.
	 */
	String BIND = API_PREFIX + "/bind";

	/**
	 * 绑定微信用户
	 * @param openId openId
	 * @param account 账号
	 * @param password 密码
	 * @param appId 应用id
	 * @param tenantId 租户id
	 * @param service 绑定用户类型
	 * @return 绑定结果
	 */
	@PostMapping(BIND)
	R bindUser(@RequestParam("openId")  String openId,
			   @RequestParam("account") String account,
			   @RequestParam("password") String password,
			   @RequestParam("appId") String appId,
			   @RequestParam("tenantId") String tenantId,
			   @RequestParam("service")  String service);
}
