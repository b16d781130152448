package com.drarara.integrating.jrxy.utils;

/**
 * 今日校园对接常量信息
 */
public class CampusConstant {

    /**
     * 网关获取授权的路径
     */
    public static final String GET_AUTHORIZE_URL = "https://api.campushoy.com/connect/oauth2/authorize?response_type=code&client_id=clientId&redirect_uri=redirectUri&state=STATE";

    /**
     * 网关获取授权路径获取该生的accessToken信息
     */
    public static final String POST_TOKEN_URL = "https://api.campushoy.com/connect/oauth2/token";

}
