/*
 * Declares a Feign client that posts form parameters to the blade-auth service's token endpoint
 * and returns the raw JSON reply. Both methods hit the same path and differ only in the request
 * parameters they send, so the auth service tells them apart by those fields.
 */
package com.drarara.thirdpart.feign;

import com.alibaba.fastjson.JSONObject;
import com.drarara.thirdpart.config.FeignConfiguration;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * contextId keeps this client's Feign beans apart from other clients that also target blade-auth.
 */
@FeignClient(
	value = "blade-auth",
	contextId = "iAuthTokenClient",
	configuration = FeignConfiguration.class
)
public interface IAuthTokenClient {

	String API_PREFIX = "/oauth";
	String GETTOKEN = API_PREFIX + "/token";
    /**
     * Same path as GETTOKEN; the third-party call reaches the one token endpoint with only
     * account, grant_type and scope.
     */
    String THIRDPARTTOKEN=API_PREFIX + "/token";

	/**
	 * 登录
	 *
	 * @param tenant
	 * @param account
	 * @param password
	 * @param grantType
	 * @param scope
	 * @param type
	 * @return
	 */
	@PostMapping(GETTOKEN)
	JSONObject login(@RequestParam("tenant_id") String tenant,
					 @RequestParam("username") String account,
					 @RequestParam("password") String password,
					 @RequestParam("grant_type") String grantType,
					 @RequestParam("scope") String scope,
					 @RequestParam("type") String type);

	/**
	 * 登录--第三方
	 *
	 * @param account
	 * @param grantType
	 * @param scope
	 * @return
	 */
	@PostMapping(THIRDPARTTOKEN)
	JSONObject thirdpartGetToken(@RequestParam("account") String account,
								 @RequestParam("grant_type") String grantType,
								 @RequestParam("scope") String scope);
}
