/*
 * Contract for finishing a partner-school login, which either redirects the response or returns a
 * failure result.
 */
package com.drarara.integrating.oauth.service;

import cn.hutool.json.JSONObject;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.springblade.core.tool.api.R;

public interface IOauthService {

    /**
     * 第三方认证-跳转掌上学工
     */
    R<?> ncwlRedirectLogin(JSONObject oauth, String token, String type, HttpServletResponse response) throws IOException;
}
