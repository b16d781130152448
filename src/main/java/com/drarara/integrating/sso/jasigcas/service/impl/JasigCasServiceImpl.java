/*
 * Builds a single sign-on redirect for a user. It picks a Basic authorization header by client
 * type and asks GetSysUserAcessToken for a token for the user. If a token comes back, it stores a
 * random key mapped to the user account in Redis for 120 seconds. It then redirects the browser to
 * a URL from jsonConfig that carries that key. A type with an underscore targets a feature page, a
 * type without one targets the system entry, and an empty type falls back to jsonConfig's default
 * entries.
 */
package com.drarara.integrating.sso.jasigcas.service.impl;

import cn.hutool.core.lang.UUID;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;

import com.drarara.integrating.sso.jasigcas.service.IJasigCasService;
import com.drarara.thirdpart.utils.GetSysUserAcessToken;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.redis.cache.BladeRedis;
import org.springblade.core.secure.TokenInfo;
import org.springblade.core.tool.api.R;
import org.springframework.stereotype.Service;

/**
 * 第三方jasigCas单点接口实现类
 */
@Service
public class JasigCasServiceImpl implements IJasigCasService {
	private static final Logger log = LoggerFactory.getLogger(JasigCasServiceImpl.class);

	/**
	 * Written only in redirectLogin, holding key to userAccount with a 120 second expiry.
	 */
	private BladeRedis redisCache;

	public JasigCasServiceImpl(BladeRedis redisCache) {
		this.redisCache = redisCache;
	}
	@Override
	public R<?> redirectLogin(String type, JSONObject jsonConfig, String userAccount, HttpServletResponse response) throws IOException{
		// 1、重定向地址
		String redirectUrl = "";
		// 2、获取系统认证授权
		String authorization = "";
		// 3、拼接参数并生成key值
		String key = "jasigCas" + UUID.randomUUID().toString().replaceAll("-","") + RandomUtil.randomNumber();
		// 一、参数规则：
		//【功能单点】type以端标识加功能页面作为参数传递，比如"type":【pc_student_achievements】
		// 其中pc为端标识，student_achievements为功能页面
		//【系统单点】type仅为请求端类型，不含"_"
		if (ObjectUtil.isNotEmpty(type)){
			// 模块授权
			authorization = getAuthorization(type.split("_")[0]);
			// [二级参数，表示业务页面]判断是否携带二级参数(功能单点)
			if (type.split("_").length > 1){
				// Example: type "pc_student_achievements" uses prefix "pc" for the header and the
				// redirect_pc base, and the full redirect_pc_student_achievements value becomes
				// targetUrl.
				log.info("【功能单点】type = {}",type);
				// 拼接格式：redirect_{端标识} + key={key}&targetUrl= + redirect_{type}
				redirectUrl = jsonConfig.getStr("redirect_" + type.split("_")[0]) + "key=" + key + "&targetUrl=" + jsonConfig.getStr("redirect_" + type);
			} else {
				log.info("【系统单点】type = {}",type);
				// 拼接格式：redirect_{type} + key={key}
				redirectUrl = jsonConfig.getStr("redirect_" + type) + "key=" + key;
			}
		}else { // 二、默认系统单点
			// In the default branch the value of jsonConfig's "authorization" entry is passed to
			// getAuthorization as a client type.
			redirectUrl = jsonConfig.getStr("redirect_url") + "key=" + key;
			authorization = getAuthorization(jsonConfig.getStr("authorization"));
		}
		TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfoWithClient(userAccount, authorization);
		// A blank token returns a failure result before any key is stored or any redirect is sent.
		if (StrUtil.isBlank(tokenInfo.getToken())){
			log.error("【获取学工系统token失败】：token={}",tokenInfo.getToken());
			return R.fail("获取学工系统token失败！");
		}
		// The key is stored only after a token was obtained, so a failed lookup leaves nothing in
		// Redis.
		redisCache.setEx(key, userAccount, 120L);
		// 执行重定向
		log.info("【jasigCas重定向Url】= {}",redirectUrl);
		response.sendRedirect(redirectUrl);
		// The response has already been redirected, so no body result is returned.
		return null;
	}

	/**
	 * @Description 根据请求端类型获取授权方式，未知类型返回空串
	 */
	public String getAuthorization (String type){
		// A null type makes the switch throw NullPointerException. "pc" and "manager" return the
		// same fixed header value, and any other type logs and yields an empty string.
		switch (type){
			case "app":
				return "Basic YXBwc3R1d29yazphcHBzdHV3b3JrX3NlY3JldA==";
			case "pc": // PC端
				return "Basic cGN3ZWI6cGN3ZWJfc2VjcmV0";
			case "manager": // 管理端
				return "Basic cGN3ZWI6cGN3ZWJfc2VjcmV0";
			default:
				log.info("【请求端类型异常】：type = {}",type);
				return "";
		}
	}
}
