/*
 * IAuthTokenClient returned after a failed call. Both methods ignore their arguments and return a
 * JSON object holding the errorCode and errorMsg that the factory set beforehand.
 */
package com.drarara.thirdpart.feign;

import com.alibaba.fastjson.JSONObject;

import org.springframework.stereotype.Component;

@Component
public class IAuthTokenClientFallback implements IAuthTokenClient {

	private String errorCode;

	private String errorMsg;

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * 登录获取token
	 *
	 * @return JSONObject
	 */
	@Override
	public JSONObject login(String tenantld, String username, String password, String grant_type, String scope, String type) {
		// A success carries an access_token key and this object has none, so callers that check
		// for access_token treat it as no token.
		JSONObject result = new JSONObject();
		result.put("errorCode", errorCode);
		result.put("errorMsg", errorMsg);
		return result;
	}

	@Override
	public JSONObject thirdpartGetToken(String account, String grant_type, String scope) {
		JSONObject result = new JSONObject();
		result.put("errorCode", errorCode);
		result.put("errorMsg", errorMsg);
		return result;
	}
}
