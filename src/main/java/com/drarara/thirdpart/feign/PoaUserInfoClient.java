/*
 * Serves GET /client/userinfo-by-account by looking up an account on the POA server through
 * PoaUtils. The lookup uses the client id, secret, scopes and server URL that Spring injects from
 * the poa.* configuration properties.
 */
package com.drarara.thirdpart.feign;

import cn.hutool.json.JSONObject;

import com.drarara.thirdpart.utils.PoaUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.annotations.ApiIgnore;

@ApiIgnore
@RestController
public class PoaUserInfoClient implements IPoaUserInfoClient {


	private static final Logger log = LoggerFactory.getLogger(PoaUserInfoClient.class);

	@Value("${poa.client.id}")
	private String poaClientId;
	@Value("${poa.client.secret}")
	private String poaClientSecret;
	@Value("${poa.client.scopes}")
	private String poaClientScopes;
	@Value("${poa.server.url}")
	private String poaServerUrl;


	@Override
	@GetMapping("/client/userinfo-by-account")
	public JSONObject getUserInfoByAccount(String account) {
		log.info("account:{}", account);
		// The JSON from PoaUtils is logged and returned unchanged, so whatever it yields for an
		// unknown account reaches the caller as is.
		JSONObject json = PoaUtils.getUserByAccountName(account, poaServerUrl, poaClientId, poaClientSecret, poaClientScopes);
		log.info("poa用户信息:{}", json);

		return json;
	}

}
