/*
 * Redirects the caller to a Base64-encoded target URL and forwards its token as a query parameter.
 * The token is taken from the X-Id-Token header, then the userToken header, then the token request
 * parameter, and a JSON error is written if none is present. The decoded target must pass the
 * site-domain check against the NGINX_ADDR system parameter, otherwise the response is 400.
 */
package com.drarara.thirdpart.controller;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;
import com.drarara.thirdpart.utils.UrlFormatUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.tool.utils.Base64Util;
import org.springblade.system.cache.SysCache;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/proxy")
public class TokenProxyController {

	private static final Logger log = LoggerFactory.getLogger(TokenProxyController.class);


	@GetMapping({"/token"})
	public void proxyToken(HttpServletRequest request, HttpServletResponse response, String targetUrl) {
        log.info("targetUrl======"+targetUrl);
		String token = request.getHeader("X-Id-Token");
		if (StrUtil.isBlank(token)) {
			token = request.getHeader("userToken");
			if (StrUtil.isBlank(token)) {
				token = request.getParameter("token");
			}
		}
		// The missing-token reply puts code 401 in the JSON body while the HTTP status stays 200.
		if(StrUtil.isBlank(token)){
			JSONObject res = new JSONObject();
			res.put("code", 401);
			res.put("message", "无法获取到Token，请联系管理员");
			response.setCharacterEncoding("UTF-8");
			response.setHeader("Content-type", "application/json;charset=UTF-8");
			response.setStatus(HttpServletResponse.SC_OK);
			try {
				response.getWriter().write(res.toJSONString());
			} catch (IOException e) {
				log.error(e.getMessage());
			}
			return;
		}
		String url = null;
		String u = null;
		try {
			// A blank or undecodable targetUrl leaves u null, and the check below turns that into
			// a 400.
			u = StrUtil.isBlank(targetUrl) ? null : Base64Util.decode(targetUrl);
		} catch (IllegalArgumentException e) {
			log.error(e.getMessage());
		}
		// 目标地址须属于NGINX_ADDR所在域（去掉第一级后的域名及其子域名），或为站内地址
		if (u == null || !UrlFormatUtils.isInSiteDomain(u, SysCache.getParamByKey("NGINX_ADDR"))) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		if(u.contains("?")){
			url = u+"&t="+DateUtil.currentSeconds()+"&token="+token;
		}else{
			url = u+"?t="+DateUtil.currentSeconds()+"&token="+token;
		}
		try {
			log.info("重定向地址======" + u);
			response.sendRedirect(url);
		}catch (IOException e){
			e.printStackTrace();
		}
	}
}
