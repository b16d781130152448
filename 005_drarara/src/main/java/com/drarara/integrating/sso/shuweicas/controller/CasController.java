/*
 * Implements CAS single sign-on against the "swCas" configuration for two landing targets, plus a
 * logout. A request without a ticket is sent to the CAS login page. When CAS returns the user with
 * a ticket, it is validated at "<cas_url>/serviceValidate", the session is filled, a short-lived
 * Redis key mapped to the account is created and a token is issued, and the browser is sent on
 * with both. redirectUrl trades that "security" key for a fresh "sso" key before opening the admin
 * login page, so the calls must follow each other within the keys' lifetime. Optional openId and
 * appId bind a WeChat user to the CAS account.
 */
package com.drarara.integrating.sso.shuweicas.controller;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.lang.UUID;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;

import com.drarara.integrating.sso.shuweicas.utils.CasUtils;
import com.drarara.integrating.sso.shuweicas.utils.LoginUser;
import com.drarara.thirdpart.utils.ConfigNewUtils;
import com.drarara.thirdpart.utils.GetSysUserAcessToken;
import com.drarara.thirdpart.utils.PoaUtils;
import com.drarara.wechat.mp.service.IWxUserService;

import lombok.extern.slf4j.Slf4j;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.redis.cache.BladeRedis;
import org.springblade.core.secure.TokenInfo;
import org.springblade.system.cache.SysCache;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 树维单点登陆
 */

@Slf4j
@Controller
@RefreshScope
@RequestMapping("/v1/openApi/sso")
public class CasController {

	/**
	 * POA client settings, used only when "use_poa_token" selects the POA id token instead of a
	 * system access token.
	 */
	@Value("${poa.client.id}")
	private String poaClientId;

	@Value("${poa.client.secret}")
	private String poaClientSecret;

	@Value("${poa.client.scopes}")
	private String poaClientScopes;

	@Value("${poa.server.url}")
	private String poaServerUrl;

	@Autowired
	private BladeRedis redisCache;

	@Autowired
	private IWxUserService wxUserService;

	@ApiLog(value = "sso单点登陆")
	@GetMapping("/login")
	public void ssoLogin(HttpServletRequest request,
						 HttpServletResponse response) throws Exception {

		String casUrl = ConfigNewUtils.getValueByCodeAndKey("swCas", "cas_url");
		String schoolCode = ConfigNewUtils.getValueByCodeAndKey("swCas", "school_code");

		if (StrUtil.isBlank(casUrl)) {
			throw new Exception("请检查第三方配置--树维cas 是否开启");
		}

		String openId = request.getParameter("openId");
		String appId = request.getParameter("appId");

		// Built every time but appended only when isBind is true, meaning both values are
		// non-blank, so "null" never reaches a URL.
		String parmas = "&openId=" + openId + "&appId=" + appId;
		boolean isBind = false;

		if (!StrUtil.hasBlank(openId, appId)) {
			isBind = true;
		}

		String casValidateUrl = casUrl + "/serviceValidate";
		String casLoginUrl = casUrl + "/login";
		String casLogoutUrl = casUrl + "/logout";


		try {

			// 判断是否包含票据，地址是否携带票据，如果携带票据cas服务器会返回用户信息
			boolean hasTicket = CasUtils.hasTicket(request);

			// There are three outcomes: no ticket goes to CAS login, a ticket that fails
			// validation goes to CAS logout, and a valid ticket leads to the token redirect.
			if (hasTicket) {
				// 获取原始请求路径，去除票据
				String targetUrl = CasUtils.getTargetUrl(request);

				log.info("targetUrl=========" + targetUrl);

				// 获取登录用户信息
				LoginUser loginUser = CasUtils.getLoginUser(request, casValidateUrl);

				log.info("loginUser==========" + loginUser.toString());

				HttpSession session = request.getSession();

				if (loginUser.isLogin()) {
					// 保存session和登录信息
					CasUtils.login(loginUser, session);

					/**
					 * 这里是给Saber提供免登录的方法
					 */
					String security = "security" + UUID.randomUUID().toString().replaceAll("-", "") + RandomUtil.randomNumber();
					// The key lives 60 seconds and maps to the account; redirectUrl deletes it on
					// use, so it works once.
					redisCache.setEx(security, loginUser.getAccount(), 60 * 1l);


					String url = "";

					String token = "";


					String usePoaToken = ConfigNewUtils.getValueByCodeAndKey("swCas", "use_poa_token");
					// The comparison ignores case, so "TRUE" also selects POA; any other value, or
					// no setting, uses the system access token.
					if (usePoaToken != null && "true".equalsIgnoreCase(usePoaToken)) {
						String account = loginUser.getAccount();
						// 获取poa的idToken
						JSONObject idTokenJson = PoaUtils.getPoaIdToken(account, poaServerUrl, poaClientId, poaClientSecret, poaClientScopes);

						// A failed POA call is only logged; the redirect continues with an empty
						// token.
						if (idTokenJson == null) {
							log.info("获取POA id token失败，请联系管理员");
						} else {
							JSONObject idTokenData = idTokenJson.getJSONObject("data");

							token = idTokenData.getStr("idToken");

							if (token == null || token.isEmpty()) {
								log.info("获取POA id token失败，请联系管理员");
							}
						}
					} else {
						// 获取系统用户的accessToken
						TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfo(loginUser.getAccount());
						token = tokenInfo.getToken();
					}

					// 带上用户权限信息跳转回原地址
					if (targetUrl.contains("?")) {
						url = targetUrl + "&t=" + DateUtil.currentSeconds() + "&token=" + token;
					} else {
						url = targetUrl + "?t=" + DateUtil.currentSeconds() + "&token=" + token;
					}
					if (isBind) {
						log.info("appId={},openId={},account={}", appId, openId, loginUser.getAccount());
						// The bind result is only logged; a failed binding does not stop the
						// login.
						boolean bind = wxUserService.bind(appId, openId, loginUser.getAccount());
						log.info("绑定" + (bind ? "成功" : "失败"));
					}

					// Logging targetUrl rather than url keeps the token out of the log.
					log.info("转发的Url=======" + targetUrl);
					// This is appended after either separator branch, so "&" is correct here in
					// both cases.
					url = url + "&security=" + security + "&schoolCode=" + schoolCode;

					response.sendRedirect(url);
				} else {
					log.info("用户未登录，或者票据无效，登出");
					String logoutUrl = CasUtils.getLogoutUrl(request, casLogoutUrl);
					if (isBind) {
						logoutUrl = logoutUrl + parmas;
					}
					response.sendRedirect(logoutUrl);
				}
			} else {
				log.info("请求地址未携带票据 ");
				String loginUrl = CasUtils.getLoginUrl(request, casLoginUrl);
				if (isBind) {
					loginUrl = loginUrl + parmas;
				}
				response.sendRedirect(loginUrl);
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error("单点登陆失败，错误信息={}", e.toString());
			throw e;
		}
	}


	@ApiLog(value = "sso单点登陆App首页")
	@GetMapping("/ssoLoginApp")
	public void ssoLoginApp(HttpServletRequest request,
							HttpServletResponse response) throws Exception {

		String casUrl = ConfigNewUtils.getValueByCodeAndKey("swCas", "cas_url");
		String serviceType = ConfigNewUtils.getValueByCodeAndKey("swCas", "service_type");
		String schoolCode = ConfigNewUtils.getValueByCodeAndKey("swCas", "school_code");

		if (StrUtil.isBlank(casUrl)) {
			throw new Exception("请检查第三方配置--树维cas 是否开启");
		}

		String openId = request.getParameter("openId");
		String appId = request.getParameter("appId");

		String parmas = "&openId=" + openId + "&appId=" + appId;
		boolean isBind = false;

		if (!StrUtil.hasBlank(openId, appId)) {
			isBind = true;
		}

		String casValidateUrl = casUrl + "/serviceValidate";
		String casLoginUrl = casUrl + "/login";
		String casLogoutUrl = casUrl + "/logout";


		try {

			// 判断是否包含票据，地址是否携带票据，如果携带票据cas服务器会返回用户信息
			boolean hasTicket = CasUtils.hasTicket(request);

			if (hasTicket) {
				// 获取登录用户信息
				LoginUser loginUser = CasUtils.getLoginUserApp(request, casValidateUrl);

				log.info("getLoginUserApp  = " + loginUser.toString());

				HttpSession session = request.getSession();

				if (loginUser.isLogin()) {
					// 保存session和登录信息
					CasUtils.login(loginUser, session);

					/**
					 * 这里是给Saber提供免登录的方法
					 */
					String security = "security" + UUID.randomUUID().toString().replaceAll("-", "") + RandomUtil.randomNumber();
					redisCache.setEx(security, loginUser.getAccount(), 60 * 1l);


					String url = "";

					TokenInfo token = GetSysUserAcessToken.getTokenInfo(loginUser.getAccount());

					String app_addr = SysCache.getParamByKey("APP_ADDR");
					if (app_addr == null || app_addr.isEmpty()) {
						throw new Exception("业务参数设置-移动端地址，参数不能为空");
					}

					if (app_addr.indexOf("#") >= 0) {
						app_addr = app_addr.substring(0, app_addr.indexOf("#"));
					}
					String appUrl = app_addr + "/#/pages/general/home/home?";

					// service is added only when configured; otherwise the URL continues directly
					// with "home?auth=...".
					if (StrUtil.isNotBlank(serviceType)) {
						appUrl = appUrl + "service=" + serviceType + "&";
					}

					appUrl = appUrl + "auth=" + token.getToken() + "&schoolCode=" + schoolCode;

					log.info("appUrl = " + StrUtil.replace(appUrl, token.getToken(), "******"));

					response.sendRedirect(appUrl);
				} else {
					// A failed validation here restarts CAS login with this endpoint as the
					// service, whereas ssoLogin logs out instead.
					log.info("请求地址未携带票据 ");
					// The endpoint path is appended directly to CasUtils.getBasePath with no
					// separator added.
					String loginUrl = casLoginUrl + "?" + "service" + "=" + CasUtils.getBasePath(request) + "v1/openApi/sso/ssoLoginApp";
					log.info("sendRedirect loginUrl = " + loginUrl);
					if (isBind) {
						loginUrl = loginUrl + parmas;
					}
					response.sendRedirect(loginUrl);
				}
			} else {
				log.info("请求地址未携带票据 ");
				String loginUrl = casLoginUrl + "?" + "service" + "=" + CasUtils.getBasePath(request) + "v1/openApi/sso/ssoLoginApp";
				log.info("sendRedirect loginUrl = " + loginUrl);
				if (isBind) {
					loginUrl = loginUrl + parmas;
				}
				response.sendRedirect(loginUrl);
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error("单点登陆失败，错误信息={}", e.toString());
			throw e;
		}
	}


	@ApiLog(value = "sso单点登陆，准备跳转vue登陆页面")
	@GetMapping("/redirectUrl")
	public String redirectUrl(String security) {

		boolean b = true;

		String saberCasLoginUrl = ConfigNewUtils.getValueByCodeAndKey("swCas", "saber_cas_login_url");

		// Both a non-blank key and a live Redis entry are needed. An expired or already-used key
		// falls through to the admin login page without parameters.
		if (!StrUtil.hasBlank(security) && redisCache.exists(security)) {
			String account = redisCache.get(security) + "";
			redisCache.del(security);
			// The account is re-issued under a new "sso" key with the same 60-second life, so the
			// key the browser brought is not the one passed on.
			String key = "sso" + UUID.randomUUID().toString().replaceAll("-", "") + RandomUtil.randomNumber();
			redisCache.setEx(key, account, 60 * 1l);

			log.info("跳转后端vue 单点登录页面url={}", saberCasLoginUrl + "?key=" + key);

			// Under @Controller, the "redirect:" prefix makes Spring MVC send an HTTP redirect
			// instead of rendering a view.
			return "redirect:" + saberCasLoginUrl + "?key=" + key;
		}

		log.info("非法请求直接跳转到-管理端单点登录页面，不带参数 url = {}", saberCasLoginUrl);

		return "redirect:" + saberCasLoginUrl;
	}


	@GetMapping("/logout")
	@ApiLog(value = "树维cas单点登出")
	public void logout(HttpServletRequest request,
					   HttpServletResponse response) throws Exception {

		String casUrl = ConfigNewUtils.getValueByCodeAndKey("swCas", "cas_url");

		if (StrUtil.isBlank(casUrl)) {
			throw new Exception("请检查第三方配置--树维cas 是否开启");
		}

		String casLogoutUrl = casUrl + "/logout";


		// This only redirects to CAS logout; the session attributes set by CasUtils.login are not
		// touched in this method.
		String logoutUrl = CasUtils.getLogoutUrl(request, casLogoutUrl);

		response.sendRedirect(logoutUrl);
	}

}
