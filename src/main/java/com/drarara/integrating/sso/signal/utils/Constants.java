/*
 * Shared names and paths for the Signal SSO integration. The paths have no leading slash, so they
 * append directly to the CasUtils base path, which ends in one.
 */
package com.drarara.integrating.sso.signal.utils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class Constants {

    /**
     * SSO基地址
     */
    public static final String BASE_URL = "v1/openApi/sso/signal";

    /**
     * 默认目标地的URI
     */
    public static final String DEF_TARGET_URI = BASE_URL + "/redirectUrl";

    /**
     * SSO登陆URI
     */
    public static final String SSO_LOGIN_URI = BASE_URL + "/login";
    /**
     * SSO登陆App URI
     */
    public static final String SSO_LOGIN_APP_URI = BASE_URL + "/ssoLoginApp";

    /**
     * SSO目标地址KEY
     */
    public static final String TARGET_URL_KEY = "targetUrl";

    /**
     * 登陆状态Key
     */
    public static final String LOGIN_KEY = "isSupwisdomCasLogin";

    /**
     * 登陆用户KEY
     */
    public static final String LOGIN_USER_KEY = "supwisdomCasLoginUser";

    /**
     * TICKET的KEY
     */
    public static final String TICKET_KEY = "ticket";

    /**
     * SERVICE的KEY
     */
    public static final String SERVICE_KEY = "service";

    /**
     * Marker that CasUtils strips from a targetUrl parameter before base64-decoding the rest.
     */
    public static final String BASE64_PREFIX = "base64";

    /**
     * Charset name as text, kept alongside the Charset object below.
     */
    public static final String UTF_8_STR = "UTF-8";

    public static final Charset UTF_8 = StandardCharsets.UTF_8;
}
