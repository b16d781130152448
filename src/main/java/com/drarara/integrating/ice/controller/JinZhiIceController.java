/*
 * Bridges the ICE single sign-on server into the platform. The login endpoint reads the SSO cookie
 * and asks the identity manager who is logged in. It then either redirects with a token appended,
 * or sends the user back through ICE to log in or log out. For other targets, the account is
 * parked in Redis under a 60-second "security" key and the browser goes to the redirect endpoint.
 * That endpoint deletes the key and swaps it for a 60-second "sso" key passed to the configured
 * front-end login URL, so it must be reached within that minute.
 */
package com.drarara.integrating.ice.controller;

import cn.hutool.core.lang.UUID;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;

import com.drarara.integrating.ice.utils.IdentityManagerUtil;
import com.drarara.thirdpart.utils.ConfigNewUtils;
import com.drarara.thirdpart.utils.GetSysUserAcessToken;
import com.drarara.thirdpart.utils.UrlFormatUtils;
import com.wiscom.is.IdentityManager;

import io.swagger.annotations.Api;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.redis.cache.BladeRedis;
import org.springblade.core.secure.TokenInfo;
import org.springblade.core.tool.utils.UrlUtil;
import org.springblade.system.cache.SysCache;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 金智对接：ICE，单点登录系统
 */
@Controller
@RequestMapping("/v1/openApi/ice")
@Api(value = "ICE对接", tags = "金智ICE对接-API")
public class JinZhiIceController {
	private static final Logger log = LoggerFactory.getLogger(JinZhiIceController.class);
	@Autowired
	private BladeRedis redisCache;

	/**
	 * 登录点
	 *
	 * @param request  请求
	 * @param response 响应
	 */
	@GetMapping("/login")
	@ResponseBody
	public String login(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String ssoToken = null;
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				// If several cookies share this name, the last one wins; without it ssoToken stays
				// null and the user is sent to the ICE login page.
				if ("iPlanetDirectoryPro".equals(cookie.getName())) {
					ssoToken = URLDecoder.decode(cookie.getValue(), "UTF-8");
				}
			}
		}
		// Returns a cached manager after its first success; null means ice_client.properties is
		// missing or the factory failed.
		IdentityManager manager = IdentityManagerUtil.getIdentityManager();
		if (manager == null) {
			return "建立 ice 链接失败,请检查系统参数配置";
		}
		JSONObject ice = ConfigNewUtils.getJsonObjectByCode("ice");
		if (ice == null) {
			return "请检查第三方对接配置：ice 是否开启";
		}
		// Checked here even though only the redirect endpoint uses this URL, so misconfiguration
		// surfaces before any ICE round trip.
		String casRedirectUrl = ice.getStr("saber_cas_login_url");
		if (StrUtil.isBlank(casRedirectUrl)) {
			return "请检查第三方对接配置：ice 参数配置是否正确";
		}

		String targetUrl = request.getParameter("targetUrl");
		String nginxAddr = SysCache.getParamByKey("NGINX_ADDR");
		// This endpoint's own public address, given to ICE as "goto" so ICE returns the browser
		// here after authenticating.
		String loginAddress = nginxAddr + "/api/" + "drarara-thirdpart" + "/v1/openApi/ice/login";
		loginAddress = UrlFormatUtils.formatUrl(loginAddress);
		String gotoURL = "";
		if (StrUtil.isNotBlank(targetUrl)) {
			// targetUrl is carried through encoded so it survives the trip to ICE and back as a
			// query parameter.
			gotoURL = loginAddress + "?targetUrl=" + UrlUtil.encode(targetUrl, "UTF-8");
		} else {
			gotoURL = loginAddress;
		}
		String loginURL = manager.getLoginURL() + "?goto=" + UrlUtil.encode(gotoURL, "UTF-8");
		// Used when the cookie's token no longer maps to a user, so ICE clears the stale session
		// and then returns here.
		String loginOutURL = manager.getLogoutURL() + "?goto=" + UrlUtil.encode(gotoURL, "UTF-8");
		//如果token不为空判断单点是否登录
		if (StrUtil.isNotBlank(ssoToken)) {
			String currentUser = manager.getCurrentUser(ssoToken);
			if (StrUtil.isNotBlank(currentUser)) {
				log.info("打印当前用户：{}", currentUser);
				TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfo(currentUser);
				if (StrUtil.isNotBlank(targetUrl) && (isSameHost(targetUrl, nginxAddr) || isSameHost(targetUrl, SysCache.getParamByKey("APP_ADDR")))) {
					if (StrUtil.isNotBlank(tokenInfo.getToken())) {
						targetUrl = targetUrl + tokenInfo.getToken();
					}
					// The token is masked before logging.
					log.info("打印跳转地址：targetUrl={}", StrUtil.replace(targetUrl, tokenInfo.getToken(), "******"));
					response.sendRedirect(targetUrl);
				} else {
					// Key is "security_" plus 32 hex characters and a random digit, kept for 60
					// seconds.
					String security = "security_" + UUID.randomUUID().toString().replaceAll("-", "") + RandomUtil.randomNumber();
					redisCache.setEx(security, currentUser, 60L);
					// For ".../ice/login" this yields ".../ice/redirect?security=security_…".
					response.sendRedirect(loginAddress.replace("login", "redirect") + "?security=" + security);
				}
			}else {
				response.sendRedirect(loginOutURL);
			}
		} else {
			response.sendRedirect(loginURL);
		}
		// The response is already redirected, so nothing is written as a body.
		return null;
	}

	/**
	 * 跳转vue
	 *
	 * @param security 安全
	 * @return {@link String}
	 */
	@ApiLog("ice系统单点，准备跳转vue登陆页面")
	@GetMapping("/redirect")
	public String redirectUrl(String security) {
		String saberCasLoginUrl = ConfigNewUtils.getValueByCodeAndKey("ice", "saber_cas_login_url");
		// A missing, wrongly prefixed or expired key falls back to the plain login URL.
		if (StrUtil.hasBlank(security) || !security.startsWith("security") || !redisCache.exists(security)) {
			log.info("非法请求直接跳转到-管理端单点登录页面，不带参数 url = {}", saberCasLoginUrl);
			return "redirect:" + saberCasLoginUrl;
		}
		String account = redisCache.get(security) + "";
		// 移除redis
		redisCache.del(security);
		String key = "sso" + UUID.randomUUID().toString().replaceAll("-", "") + RandomUtil.randomNumber();
		redisCache.setEx(key, account, 60L);
		log.info("跳转后端vue 单点登录页面url={}", saberCasLoginUrl + "?key=" + key);
		return "redirect:" + saberCasLoginUrl + "?key=" + key;
	}

	private static boolean isSameHost(String url, String base) {
		try {
			URI target = new URI(url);
			if (target.getHost() == null) {
				// A relative URL such as "/home" counts as same host; one with a scheme but no
				// host, like "mailto:x", does not.
				return target.getScheme() == null;
			}
			return base != null && target.getHost().equalsIgnoreCase(new URI(base).getHost());
		} catch (URISyntaxException e) {
			return false;
		}
	}

}
