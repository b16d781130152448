/*
 * Binds a JSON reply that carries an error code, a message and the ticket.
 */
package com.drarara.integrating.jrxy;

import lombok.Data;

/**
 * 今日校园 jsapi_ticket的返回，errcode为"0"或没有时成功
 */
@Data
public class JsapiTicketRes {

	private String errcode;

	private String errmsg;

	private String ticket;
}
