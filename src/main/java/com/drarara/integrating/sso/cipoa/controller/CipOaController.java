/*
 * Runs a two-step single sign-on hand-off from an OA system. ssoLogin trades the incoming ticket
 * for a user name, stores that name in Redis under a one-minute "security" key, and redirects to
 * target_url with a local token and the key. redirectUrl then uses up the security key once and
 * swaps it for a one-minute "sso" key, which it passes to the CAS login page. Both steps must
 * therefore run in that order before the keys expire.
 */
package com.drarara.integrating.sso.cipoa.controller;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.lang.UUID;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;

import com.drarara.thirdpart.utils.ConfigNewUtils;
import com.drarara.thirdpart.utils.GetSysUserAcessToken;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.redis.cache.BladeRedis;
import org.springblade.core.secure.TokenInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * description:  CipOa对接
 * package: com.drarara.integrating.sso.cipoa.controller
 */
@Controller
@RequestMapping("/v1/openApi/sso")
public class CipOaController {
	private static final Logger log = LoggerFactory.getLogger(CipOaController.class);
	/**
	 * Redis holds the short-lived security and sso keys that link the two endpoints.
	 */
	@Autowired
	private BladeRedis redisCache;
	/**
	 * cipoa统一身份认证
	 * @param ticket
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@ApiLog("cipoa统一身份认证")
	@GetMapping("/cipoa/login")
	public void ssoLogin(String ticket, HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (StrUtil.hasBlank(ticket)) throw new Exception("ticket值为空");
		// 获取到对接cipoa方的ticket
		log.info("ticket======="+ticket);
		// 获取访问URL
		String url = "";
		JSONObject jsonObjectByCode = ConfigNewUtils.getJsonObjectByCode("cip_app");
		if (jsonObjectByCode == null) throw new Exception("请检查第三方配置--CIP应用 是否开启");
		String targetUrl = ConfigNewUtils.getValueByCodeAndKey("cip_app","target_url");
		log.info("targetUrl======="+targetUrl);
		// 跳转登录页Url
		String saberUrl = ConfigNewUtils.getValueByCodeAndKey("cip_app","saber_login_url");
		log.info("saberUrl======="+saberUrl);

		// 根据ticket查询用户名的地址
		String oraurl = jsonObjectByCode.getStr("oraurl");
		log.info("oraurl======="+oraurl);
		// oraurl is joined directly to the path, so it needs a trailing slash.
		String getLoginNameUrl = oraurl + "seeyon/thirdpartyController.do?ticket=" + ticket;
		String userName = "";
		try {
			// The reply body, trimmed, is taken as the plain user name.
			userName = HttpUtil.get(getLoginNameUrl).trim();
			// 获取到用户登录的用户名
			log.info("userName======="+userName);
			// 用户名放到redis中去
			String security = "security" + UUID.randomUUID().toString().replaceAll("-", "") + RandomUtil.randomNumber() ;
			// The 60-second expiry limits how long redirectUrl will still accept this key.
			redisCache.setEx(security, userName, 60L);
			// 根据客户端传过来的用户独一无二的唯一账号----获取到用户登录用的access_token
			TokenInfo token = GetSysUserAcessToken.getTokenInfo(userName);
			if (StrUtil.isNotBlank(token.getToken())) {
				// 获取到access_token
				if (targetUrl.contains("?")){
					// 携带参数
					url = targetUrl + token.getToken() +"&t=" +
						DateUtil.currentSeconds();
				}else{
					// 不携带参数
					url = targetUrl +"?t="+
						DateUtil.currentSeconds()+"&token="+token.getToken();
				}
				// 令牌本身不写入日志
				log.info("转发的Url======="+url.replace(token.getToken(), "******"));
				// security is added after logging, and a query always exists by now, so "&" is
				// correct.
				url = url +"&security="+security;
				response.sendRedirect(url);
			}else {
				log.error("该用户{}在本系统中不存在",userName);
				response.sendRedirect(saberUrl);
			}
		} catch (Exception e) {
			log.info("请求地址查询userName出错 ");
			response.sendRedirect(saberUrl);
		}
	}

	/**
	 * 联弈cas，准备跳转vue登陆页面
	 * @param security
	 * @return
	 */
	@ApiLog("联弈cas，准备跳转vue登陆页面")
	@GetMapping("/cipoa/redirectUrl")
	public String redirectUrl(String security){
		String saberCasLoginUrl = ConfigNewUtils.getValueByCodeAndKey("cip_app","saber_cas_login_url");
		// 非法请求直接跳转到管控端登录页面
		if (StrUtil.hasBlank(security) || !security.startsWith("security") || !redisCache.exists(security)){
			log.info("非法请求直接跳转到-管理端单点登录页面，不带参数 url = {}",saberCasLoginUrl);
			return "redirect:" + saberCasLoginUrl;
		}
		// 正常请求
		// security取出account
		String account = redisCache.get(security) + "";
		// 取过一次，删除键值对
		redisCache.del(security);
		// 生成一个标识key
		String key = "sso" + UUID.randomUUID().toString().replaceAll("-", "") + RandomUtil.randomNumber();
		// The new sso key also lives 60 seconds, which bounds how long the CAS login page has to
		// use it.
		redisCache.setEx(key, account, 60L);
		log.info("跳转后端vue 单点登录页面url={}",saberCasLoginUrl + "?key=" + key);
		// The "redirect:" prefix makes Spring MVC send a redirect instead of resolving a view.
		return "redirect:" +saberCasLoginUrl+"?key=" +key;
	}
}
