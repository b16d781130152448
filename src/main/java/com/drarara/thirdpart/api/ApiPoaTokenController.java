/*
 * Exchanges the logged-in user's account for an identity token from an external POA server and
 * returns it to the caller as a TokenInfo. The server URL, client id, secret and scopes come from
 * configuration, and @RefreshScope lets them be rebound when the context is refreshed. PoaUtils
 * does the remote call. This controller only unwraps the JSON reply, which it expects in the form
 * {"data":{"idToken":...}}, and reports any missing token as a failure.
 */
package com.drarara.thirdpart.api;

import cn.hutool.json.JSONObject;

import com.drarara.thirdpart.utils.PoaUtils;

import io.swagger.annotations.Api;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.secure.TokenInfo;
import org.springblade.core.secure.utils.SecureUtil;
import org.springblade.core.tool.api.R;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/*
 * @Description 获取token
 **/
@RestController
@RefreshScope
@RequestMapping("/v1/openApi/poaToken")
@Api(value = "第三方获取x_id_token", tags = "第三方获取x_id_token  Api")
public class ApiPoaTokenController {
	private static final Logger log = LoggerFactory.getLogger(ApiPoaTokenController.class);

	@Value("${poa.client.id}")
	private String poaClientId;
	@Value("${poa.client.secret}")
	private String poaClientSecret;
	@Value("${poa.client.scopes}")
	private String poaClientScopes;
	@Value("${poa.server.url}")
	private String poaServerUrl;


	/**
	 * 获取当前登录用户在poa中的id token
	 *
	 */
	@GetMapping("/getPoaToken")
	@ApiLog("获取第三方加密的account 请求poa 获取用户信息 转换成x-id-token 返回给用户")
	public R getXIdToken() {
		String account = SecureUtil.getUserAccount();
		JSONObject idTokenJson = PoaUtils.getPoaIdToken(account, poaServerUrl, poaClientId, poaClientSecret, poaClientScopes);
		// A null result from PoaUtils is the only failure signal checked before parsing.
		if(idTokenJson==null){
			return R.fail("获取POA id token失败，请联系管理员");
		}
		JSONObject idTokenData = idTokenJson.getJSONObject("data");
		String token = idTokenData.getStr("idToken");
		// A null token and an empty token are treated alike and return the same failure message.
		if(token==null || token.isEmpty()){
			return R.fail("获取POA id token失败，请联系管理员");
		}
		TokenInfo tokenInfo = new TokenInfo();
		tokenInfo.setToken(token);
		// The expiry is a fixed 3600 and is not taken from the POA response.
		tokenInfo.setExpire(3600);
		return R.data(tokenInfo);
	}

}
