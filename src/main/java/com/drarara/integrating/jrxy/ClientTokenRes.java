/*
 * Binds a JSON reply that carries a terminal access token or an error message.
 */
package com.drarara.integrating.jrxy;

import lombok.Data;

/**
 * 今日校园 终端凭证(client_access_token)的返回
 */
@Data
public class ClientTokenRes {

	private String client_access_token;

	private String errmsg;
}
