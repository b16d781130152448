package com.drarara.integrating.sso.jasigcas.service;

import cn.hutool.json.JSONObject;

import org.springblade.core.tool.api.R;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * 第三方jasigCas单点接口
 */
public interface IJasigCasService {

	/**
	 * 按请求端类型取得用户的系统token，生成一次性key并重定向到对应前端
	 */
	R<?> redirectLogin(String type, JSONObject jsonConfig, String userAccount, HttpServletResponse response) throws IOException;
}
