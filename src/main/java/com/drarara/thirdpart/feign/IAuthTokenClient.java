/*
 * Declares a Spring Cloud OpenFeign client for the service registered as blade-auth. Feign
 * generates its implementation at runtime. Each of the three methods sends a POST to /oauth/token
 * with its arguments as query parameters and returns the response body as a fastjson JSONObject.
 * Failed calls are routed to the fallback factory named in the annotation.
 */
package com.drarara.thirdpart.feign;

import com.alibaba.fastjson.JSONObject;
import com.drarara.thirdpart.config.FeignConfiguration;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;

@FeignClient(contextId="iAuthTokenClient",value = "blade-auth",configuration = FeignConfiguration.class, fallbackFactory = IAuthTokenClientFallbackFactory.class)
public interface IAuthTokenClient {

	String API_PREFIX = "/oauth";
	String GETTOKEN = API_PREFIX + "/token";

	@PostMapping(GETTOKEN)
    JSONObject login(@RequestParam("tenant_id") String tenantId, @RequestParam("username") String username, @RequestParam("password") String password, @RequestParam("grant_type") String grant_type, @RequestParam("scope") String scope, @RequestParam("type") String type);

	/**
	 * Resolves to the same /oauth/token path as GETTOKEN, so the methods differ only in the
	 * parameters and headers they send.
	 */
	String THIRDPARTTOKEN = API_PREFIX + "/token";
	@PostMapping(THIRDPARTTOKEN)
	JSONObject thirdpartGetToken(@RequestParam("account") String account, @RequestParam("grant_type") String grant_type,
                                 @RequestParam("scope") String scope);

	/**
	 * Sends the same request as thirdpartGetToken, plus an Authorization header whose value the
	 * caller builds and passes in.
	 */
	@PostMapping(THIRDPARTTOKEN)
	JSONObject thirdpartGetTokenWithClient(@RequestParam("account") String account, @RequestParam("grant_type") String grant_type,
								 @RequestParam("scope") String scope, @RequestHeader(name = "Authorization") String authorization);
}
