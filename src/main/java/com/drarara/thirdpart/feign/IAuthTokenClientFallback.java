/*
 * Builds error results for the token client. Each of the three methods ignores its arguments and
 * returns a new JSONObject holding only errorCode and errorMsg. As a default-scoped Spring
 * component, one instance and its two fields are shared by all callers, so a setter call changes
 * what every later result contains.
 */
package com.drarara.thirdpart.feign;

import com.alibaba.fastjson.JSONObject;

import org.springframework.stereotype.Component;

@Component
public class IAuthTokenClientFallback implements IAuthTokenClient {
    /**
     * Both fields stay null until their setters run, so results built earlier carry null values.
     */
    private String errorCode;
    private String errorMsg;

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public JSONObject login(String tenantId, String username, String password, String grant_type, String scope, String type) {
        JSONObject result = new JSONObject();
        result.put("errorCode",errorCode);
        result.put("errorMsg",errorMsg);
        return result;
    }

    @Override
    public JSONObject thirdpartGetToken(String account, String grant_type, String scope) {
        JSONObject result = new JSONObject();
        result.put("errorCode",errorCode);
        result.put("errorMsg",errorMsg);
        return result;
    }

	@Override
	public JSONObject thirdpartGetTokenWithClient(String account, String grant_type, String scope, String authorization) {
		JSONObject result = new JSONObject();
		result.put("errorCode", errorCode);
		result.put("errorMsg", errorMsg);
		return result;
	}
}
