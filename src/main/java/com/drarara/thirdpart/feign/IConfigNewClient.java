/*
 * Feign client for the drarara-thirdpart service. It fetches a configuration as JSON by its code
 * and a user's access token by user name, both as GET requests under /client.
 */
package com.drarara.thirdpart.feign;

import org.springblade.core.tool.api.R;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 提供给其他模块的微服务Client
 * 此Feign调用的是newcapec-thirdpart服务
 */
@FeignClient(
	value = "drarara-thirdpart"
)
public interface IConfigNewClient {

	String API_PREFIX = "/client";
	String GET_JSON_BY_CODE = API_PREFIX + "/getJsonObjectByCode";
	/**
	 * This resolves to "/client/GetSysUserAcessToken", and the path is case-sensitive.
	 */
	String GET_USER_ACESS_TOKEN = API_PREFIX + "/GetSysUserAcessToken";

	/**
	 * 根据配置标识获取json格式配置信息
	 *
	 * @param code 配置项标识唯一
	 * @return R
	 */
	@GetMapping(GET_JSON_BY_CODE)
	R getJsonObjectByCode(@RequestParam("code") String code);

	/**
	 * 获取用户accessToken
	 */
	@GetMapping(GET_USER_ACESS_TOKEN)
	R getSysUserAcessToken(@RequestParam(value = "userName") String userName);
}
