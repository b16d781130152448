/*
 * Four string constants, each holding its own name as its value, for use as lookup keys.
 */
package com.drarara.integrating.wxny.utils;

public interface CommonConstant {
	String WXNY_WECHAT_URL = "WXNY_WECHAT_URL";
	String WXNY_CODE_APPID = "WXNY_CODE_APPID";
	String WXNY_CODE_APPKEY = "WXNY_CODE_APPKEY";
	String WXNY_CODE_SERVICECODE = "WXNY_CODE_SERVICECODE";
}
