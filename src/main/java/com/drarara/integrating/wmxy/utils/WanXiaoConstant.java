/*
 * Holds the Redis key prefixes that cache access and refresh tokens, keyed either by account or by
 * authorization code, plus the remote endpoints for the token exchange, the user lookup and the
 * message push.
 */
package com.drarara.integrating.wmxy.utils;

public interface WanXiaoConstant {

	String WMXY_ACCESS_TOKEN_PREFIX = "wmxy:accessToken:";

	String WMXY_ACCESS_TOKEN_PREFIX_CODE = "wmxy:accessToken:code:";

	String WMXY_REFRESH_TOKEN_PREFIX = "wmxy:refreshToken:";

	String WMXY_REFRESH_TOKEN_PREFIX_CODE = "wmxy:refreshToken:code:";

	/**
	 * 完美校园提供的 获取token接口
	 */
	String WAN_XIAO_API_ACCESS_TOKEN_URL = "https://open.17wanxiao.com/api/accessToken";

	/**
	 * 完美校园提供的 获用户信息的接口
	 */
	String WAN_XIAO_API_USER_URL = "https://open.17wanxiao.com/api/1/user/info/super";

	/**
	 * 完美校园提供的 发送消息接口
	 */
	String WAN_XIAO_API_SEND_MWSSAGE_URL = "https://open.17wanxiao.com/api/1/message/push?access_token=accessToken";

}
