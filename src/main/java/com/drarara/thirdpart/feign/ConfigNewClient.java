/*
 * Exposes config lookup and system-user token retrieval as a REST controller implementing
 * IConfigNewClient. Each method delegates to a utility class and wraps the result in an R
 * response.
 */
package com.drarara.thirdpart.feign;

import cn.hutool.json.JSONObject;

import com.drarara.thirdpart.utils.ConfigNewUtils;
import com.drarara.thirdpart.utils.GetSysUserAcessToken;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.secure.TokenInfo;
import org.springblade.core.tool.api.R;
import org.springblade.core.tool.utils.StringUtil;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ConfigNewClient implements IConfigNewClient {

	private static final Logger log = LoggerFactory.getLogger(ConfigNewClient.class);

	@Override
	public R getJsonObjectByCode(String code) {
		// The config JSON is wrapped in R.data without any null check, so a missing code yields R
		// with empty data rather than an error.
		JSONObject jsonObjectByCode = ConfigNewUtils.getJsonObjectByCode(code);
		return R.data(jsonObjectByCode);
	}

	@Override
	public R getSysUserAcessToken(String userName) {
		TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfo(userName);
		// A token is returned only when a TokenInfo exists and its token string is non-blank.
		if (tokenInfo != null && StringUtil.isNotBlank(tokenInfo.getToken())) {
			return R.data(tokenInfo.getToken());
		}
		// Both failure cases return a bare null instead of an R, so callers must check for null
		// before reading data.
		return null;
	}
}
