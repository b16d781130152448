package com.drarara.integrating.sso.shuweicas.utils;

import org.jasig.cas.client.util.XmlUtils;

import java.io.Serializable;

/**
 * CAS认证中心返回的登录用户
 * Built from the serviceValidate answer: logged in when it reports authenticationSuccess, the
 * account being its cas:user.
 */
public class LoginUser implements Serializable {

	private static final long serialVersionUID = 1L;

	private final boolean login;

	private final String account;

	public LoginUser(String casUserInfoXml) {
		String xml = casUserInfoXml == null ? "" : casUserInfoXml;
		this.login = xml.contains("authenticationSuccess");
		this.account = login ? XmlUtils.getTextForElement(xml, "user") : null;
	}

	public boolean isLogin() {
		return login;
	}

	public String getAccount() {
		return account;
	}

	@Override
	public String toString() {
		return "LoginUser{login=" + login + ", account=" + account + "}";
	}
}
