/*
 * Feign client for the blade-auth service's OAuth token endpoint. FeignConfiguration adds the
 * request headers and decodes error responses. IAuthTokenClientFallbackFactory supplies the result
 * when a call fails. Both methods send request parameters to the same path.
 */
package com.drarara.thirdpart.feign;

import com.alibaba.fastjson.JSONObject;
import com.drarara.thirdpart.config.FeignConfiguration;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 提供给其他模块的微服务Client
 */
@FeignClient(
		contextId = "iAuthTokenClient",
		value = "blade-auth" ,
		configuration = FeignConfiguration.class,
		fallbackFactory = IAuthTokenClientFallbackFactory.class
)
public interface IAuthTokenClient {

	String API_PREFIX = "/oauth";
	String GETTOKEN = API_PREFIX + "/token";
	/**
	 * GETTOKEN and THIRDPARTTOKEN both resolve to "/oauth/token". Both methods use THIRDPARTTOKEN
	 * and differ only in the parameters they send.
	 */
	String THIRDPARTTOKEN = API_PREFIX + "/token";

	/**
	 * 登录获取token
	 *
	 * @return JSONObject
	 */
	@PostMapping(THIRDPARTTOKEN)
    JSONObject login(@RequestParam(value = "tenant_id") String tenantId,
                     @RequestParam(value = "username") String username,
                     @RequestParam(value = "password") String password,
                     @RequestParam(value = "grant_type") String grantTypes,
                     @RequestParam(value = "scope") String scope,
                     @RequestParam(value = "type") String type);

	/**
	 * GetSysUserAcessToken calls this with the AES-encrypted account, grant type "thirdpart" and
	 * scope "all".
	 */
	@PostMapping(THIRDPARTTOKEN)
	JSONObject thirdpartGetToken(@RequestParam(value = "account") String account,
						 @RequestParam(value = "grant_type") String grantTypes,
                         @RequestParam(value = "scope") String scope);
}
