/*
 * Binds a JSON reply that carries a user access token or an error message.
 */
package com.drarara.integrating.jrxy;

import lombok.Data;

/**
 * 今日校园 用授权code换取accessToken的返回
 */
@Data
public class OauthTokenRes {

	private String access_token;

	private String errmsg;
}
