/*
 * Runs the swCas CAS single sign-on endpoints. The login handlers send the browser to CAS login,
 * check the returned ticket, and redirect to a front end with an access token. /login also puts a
 * one-minute Redis key named security… on its redirect, mapped to the account. /redirectUrl and
 * /workRedirectUrl consume that key once and swap it for a fresh one-minute sso… key, which goes
 * to the configured admin login page. /ssoLoginApp makes the same ticket round trip but lands on
 * the mobile app address with the token in auth. Every CAS address is derived from swCas cas_url,
 * and ssoLogin, ssoLoginApp and logout throw when it is blank.
 */
package com.drarara.integrating.sso.shuweicas.controller;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.lang.UUID;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;

import com.drarara.integrating.sso.shuweicas.utils.CasUtils;
import com.drarara.integrating.sso.shuweicas.utils.LoginUser;
import com.drarara.integrating.sso.shuweicas.utils.XIdTokenUtils;
import com.drarara.thirdpart.utils.ConfigNewUtils;
import com.drarara.thirdpart.utils.GetSysUserAcessToken;
import com.drarara.thirdpart.utils.PoaUtils;
import com.drarara.wechat.mp.service.IWxUserService;

import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.jwt.JwtUtil;
import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.redis.cache.BladeRedis;
import org.springblade.core.secure.TokenInfo;
import org.springblade.core.tool.utils.StringUtil;
import org.springblade.system.cache.SysCache;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 *  @description:单点登录
 */
@Controller
@RefreshScope
@RequestMapping("/v1/openApi/sso")
public class CasController {

	private static final Logger log = LoggerFactory.getLogger(CasController.class);

	/**
	 * POA client settings, used only when swCas use_poa_token is true, to fetch an id token
	 * instead of a platform token.
	 */
	@Value("${poa.client.id}")
	private String poaClientId;

	@Value("${poa.client.secret}")
	private String poaClientSecret;

	@Value("${poa.client.scopes}")
	private String poaClientScopes;

	@Value("${poa.server.url}")
	private String poaServerUrl;

	/**
	 * Holds the short-lived security… and sso… keys, each mapping to an account for 60 seconds.
	 */
	@Autowired
	private BladeRedis redisCache;

	/**
	 * Binds the openId/appId pair to the CAS account after a successful /login, when both were
	 * supplied.
	 */
	@Autowired
	private IWxUserService wxUserService;

	/**
	 * Extracts the subject from the X-Id-Token in getBladexTokenByXIdToken.
	 */
	@Autowired
	private XIdTokenUtils xIdTokenUtils;

	/**
	  * @description: sso单点登陆
	 */
	@ApiLog("sso单点登陆")
	@GetMapping(value = "/login")
	public void ssoLogin(HttpServletRequest request, HttpServletResponse response, String workTargetUrl) throws Exception {
		String casUrl = ConfigNewUtils.getValueByCodeAndKey("swCas", "cas_url");
		// school_code is only echoed to the front end as schoolCode; cas_url is the one setting
		// whose absence aborts the call.
		String schoolCode = ConfigNewUtils.getValueByCodeAndKey("swCas", "school_code");
		if (StrUtil.isBlank(casUrl)) {
			throw new Exception("请检查第三方配置--树维cas 是否开启");
		}
		String openId = request.getParameter("openId");
		String appId = request.getParameter("appId");
		// Binding is on only when both openId and appId are non-blank; parmas carries them
		// unencoded onto the CAS login or logout redirect, e.g. &openId=o1&appId=a1.
		String parmas = "&openId=" + openId + "&appId=" + appId;
		boolean isBind = false;
		if (!StrUtil.hasBlank(openId,appId)) {
			isBind = true;
		}
		// CAS paths under cas_url: serviceValidate checks a ticket from the server side, while
		// login and logout are browser redirects.
		String casValidateUrl = casUrl + "/serviceValidate";
		String casLoginUrl = casUrl + "/login";
		String casLogoutUrl = casUrl + "/logout";
		// 是否携带票据(判断用户是否登录)
		try {
			// A ticket means CAS has sent the browser back; without one this is the first leg, and
			// the else branch redirects to CAS login with a service URL that returns here.
			if (CasUtils.hasTicket(request)) {
				if (StrUtil.isNotEmpty(workTargetUrl)){
					request.setAttribute("workTargetUrl", workTargetUrl);
				}
				// getTargetUrl decodes the base64 targetUrl that CAS echoes back, and falls back
				// to /redirectUrl when none was given or it lies outside the site domain.
				String targetUrl = CasUtils.getTargetUrl(request);
				log.info("targetUrl=========" + targetUrl);
				// model层的认证实现
				LoginUser loginUser = CasUtils.getLoginUser(request, casValidateUrl);
				log.info("loginUser==========" + loginUser.toString());
				// 查询账号,下面的都照抄
				HttpSession session = request.getSession();
				if (loginUser.isLogin()) {
					// 这里将account等信息set进session里面，也可保存自己的用户体系
					CasUtils.login(loginUser, session);
					// The key is 'security' plus a dashless UUID plus one random digit;
					// redirectUrl accepts only this prefix and must consume the key within 60
					// seconds.
					String security = "security" + UUID.randomUUID().toString().replaceAll("-", "") + RandomUtil.randomNumber();
					redisCache.setEx(security, loginUser.getAccount(), 60L);
					// 跳转前端的url
					String url = "";
					String token = "";

					String usePoaToken = ConfigNewUtils.getValueByCodeAndKey("swCas", "use_poa_token");

					// use_poa_token equal to 'true' in any letter case selects a POA id token read
					// from data.idToken. If that lookup fails, token stays empty, the failure is
					// only logged, and the redirect still happens.
					if (usePoaToken != null && "true".equalsIgnoreCase(usePoaToken)) {
						// 获取到account调用通用接口获取poaToken
						String account = loginUser.getAccount();
						JSONObject idTokenJson = PoaUtils.getPoaIdToken(account, poaServerUrl, poaClientId, poaClientSecret, poaClientScopes);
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
						// Otherwise a platform access token is issued for the CAS account.
						TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfo(loginUser.getAccount());
						token = tokenInfo.getToken();
					}
					// The default target has no '?', which gives target?t=<seconds>&token=<token>.
					// When the target already has a query, the token is concatenated directly onto
					// its end, followed by &t=.
					if (targetUrl.contains("?")){
						url = targetUrl + token +"&t=" + DateUtil.currentSeconds();
					} else {
						url = targetUrl + "?t=" + DateUtil.currentSeconds() + "&token=" + token;
					}

					// Binding runs after the token is chosen and its result is only logged, so a
					// failed bind does not stop the redirect.
					if (isBind){
						log.info("appId={},openId={},account={}", appId, openId, loginUser.getAccount());
						boolean bind = wxUserService.bind(appId, openId, loginUser.getAccount());
						log.info("绑定"+(bind ? "成功" : "失败"));
					}
					// 日志中隐藏token
					log.info("转发的Url=======" + StrUtil.replace(url, token, "******"));
					url = url+"&security="+security+"&schoolCode="+schoolCode;
					// workTargetUrl is appended as received, without URL encoding.
					if (StrUtil.isNotEmpty(workTargetUrl)){
						url = url+"&workTargetUrl="+workTargetUrl;
					}
					response.sendRedirect(url);
				} else { // 验证失败
					// A ticket that fails validation sends the user to CAS logout, whose service
					// is /login, so the browser comes back and starts a fresh login.
					log.info("用户未登录，或者票据无效，登出");
					String logoutUrl = CasUtils.getLogoutUrl(request, casLogoutUrl);
					if (isBind){
						logoutUrl = logoutUrl + parmas;
					}
					response.sendRedirect(logoutUrl);
				}
			} else { // 第一步：跳转认证中心
				log.info("请求地址未携带票据 ");
				// The service URL is /login?targetUrl=base64…, which lets the target survive the
				// CAS round trip.
				String loginUrl = CasUtils.getLoginUrl(request, casLoginUrl);
				if (isBind){
					loginUrl = loginUrl + parmas;
				}
				response.sendRedirect(loginUrl);
			}

		} catch (Exception e) {
			e.printStackTrace();
			// The exception is logged and rethrown, so the error response is left to the
			// framework.
			log.error("单点登陆失败，错误信息={}", e.toString());
			throw e;
		}

	}

	/**
	 * @description: sso单点登陆App首页
	 */
	@ApiLog("sso单点登陆App首页")
	@GetMapping(value = "/ssoLoginApp")
	public void ssoLoginApp(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String casUrl = ConfigNewUtils.getValueByCodeAndKey("swCas", "cas_url");
		// service_type, when set, is passed to the app home page as service=…; cas_url is
		// required, as in ssoLogin.
		String serviceType = ConfigNewUtils.getValueByCodeAndKey("swCas", "service_type");
		String schoolCode = ConfigNewUtils.getValueByCodeAndKey("swCas", "school_code");
		if (StrUtil.isBlank(casUrl)) {
			throw new Exception("请检查第三方配置--树维cas 是否开启");
		}
		String openId = request.getParameter("openId");
		String appId = request.getParameter("appId");
		String parmas = "&openId=" + openId + "&appId=" + appId;
		boolean isBind = false;
		if (!StrUtil.hasBlank(openId,appId)) {
			isBind = true;
		}
		String casValidateUrl = casUrl + "/serviceValidate";
		String casLoginUrl = casUrl + "/login";
		String casLogoutUrl = casUrl + "/logout";
		// 是否携带票据(判断用户是否登录)
		String targetUrl = request.getParameter("targetUrl");
		log.info("targetUrl=========" + targetUrl);
		try {
			if (CasUtils.hasTicket(request)) {
				// model层的认证实现
				LoginUser loginUser = CasUtils.getLoginUserApp(request, casValidateUrl);
				log.info("getLoginUserApp  = " + loginUser.toString());
				// 查询账号,下面的都照抄
				HttpSession session = request.getSession();
				if (loginUser.isLogin()) {
					// 这里将account等信息set进session里面，也可保存自己的用户体系
					CasUtils.login(loginUser, session);
					String security = "security" + UUID.randomUUID().toString().replaceAll("-", "") + RandomUtil.randomNumber();
					redisCache.setEx(security, loginUser.getAccount(), 60L);
					// 跳转前端的url
					String url = "";
					// Always a platform token here; use_poa_token is not consulted.
					TokenInfo token = GetSysUserAcessToken.getTokenInfo(loginUser.getAccount());
					String app_addr = SysCache.getParamByKey("APP_ADDR");
					// APP_ADDR is required. Everything from its first '#' is dropped so the hash
					// route below is not doubled; e.g. base/#/x becomes base/.
					if (app_addr == null || app_addr.isEmpty()){
						throw new Exception("业务参数设置-移动端地址，参数不能为空");
					} else if (app_addr.contains("#")) {
						app_addr = app_addr.substring(0,app_addr.indexOf("#"));
					}
					// appUrl always ends in '?' or '&', so the auth parameter can be appended
					// directly.
					String appUrl = app_addr +  "#/pages/general/home/home?";
					if (StrUtil.isNotBlank(serviceType)){
						appUrl = appUrl + "service=" + serviceType + "&" ;
					}
					// 跳转地址随service带回
					String targetUrlCache = StringUtil.isNotBlank(targetUrl) ? CasUtils.getTargetUrl(request) : null;
					if (StringUtil.isNotBlank(targetUrlCache)) {
						if
 (isAppAddress(targetUrlCache, app_addr)) {
							if (targetUrlCache.contains("?")){
								appUrl = targetUrlCache + "&";
							} else {
								appUrl = targetUrlCache + "?";
							}
						} else {
							log.info("targetUrl不属于移动端地址，跳转移动端首页");
						}
					}
					appUrl = appUrl  + "auth=" + token.getToken() + "&schoolCode=" + schoolCode;
					// 日志中隐藏token
					log.info("appUrl = " + StrUtil.replace(appUrl, token.getToken(), "******"));
					response.sendRedirect(appUrl);
				} else { // 第一步：跳转认证中心
					// Unlike /login, a failed validation here goes straight back to CAS login
					// rather than to logout.
					log.info("请求地址未携带票据 ");
					String loginUrl = casLoginUrl + "?" + "service" + "=" + CasUtils.getURLEncodeServiceUrlApp(request);
					log.info("sendRedirect loginUrl = " + loginUrl);
					if (isBind){
						loginUrl = loginUrl + parmas;
					}
					response.sendRedirect(loginUrl);
				}

			} else { // 第一步：跳转认证中心
				log.info("请求地址未携带票据 ");
				// First leg: redirect to CAS login; openId/appId are appended only when both are
				// present.
				String loginUrl = casLoginUrl + "?" + "service" + "=" + CasUtils.getURLEncodeServiceUrlApp(request);
				log.info("sendRedirect loginUrl = " + loginUrl);
				if (isBind){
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

	/**
	 * 单点登陆后，vue正常请求-单点登录认证方式，拼接key至跳转地址,重定向到登录页面
	 */
	@ApiLog("sso单点登陆，准备跳转vue登陆页面")
	@GetMapping(value = "/redirectUrl")
	public String redirectUrl(String security) {
		// Admin login page taken from swCas saber_cas_login_url.
		String saberCasLoginUrl = ConfigNewUtils.getValueByCodeAndKey("swCas", "saber_cas_login_url");

		// One-time exchange: the key must carry the 'security' prefix and still exist in Redis, so
		// it lapses after 60 seconds and is deleted on first use.
		if (!StrUtil.hasBlank(security) && security.startsWith("security") && redisCache.exists(security)) {
			String account =  redisCache.get(security) + "";
			redisCache.del(security);
			// The admin page receives a new 'sso' key mapped to the account for 60 seconds, so the
			// account itself never appears in the URL.
			String key = "sso" + UUID.randomUUID().toString().replaceAll("-", "") + RandomUtil.randomNumber();
			redisCache.setEx(key, account, 60L);
			log.info("跳转后端vue 单点登录页面url={}",saberCasLoginUrl + "?key="+key);
			return "redirect:"+saberCasLoginUrl + "?key="+key;
		}

		log.info("非法请求直接跳转到-管理端单点登录页面，不带参数 url = {}", saberCasLoginUrl);
		// Any other request lands on the admin login page without a key.
		return "redirect:"+saberCasLoginUrl;
	}

	@GetMapping("/logout")
	@ApiLog("树维cas单点登出")
	public void logout(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String casUrl = ConfigNewUtils.getValueByCodeAndKey("swCas", "cas_url");
		if (StrUtil.isBlank(casUrl)) {
			throw new Exception("请检查第三方配置--树维cas 是否开启");
		}
		String casLogoutUrl = casUrl + "/logout";
		// 先注销
		String logoutUrl = CasUtils.getLogoutUrl(request, casLogoutUrl);
		response.sendRedirect(logoutUrl);
	}

	/**
	 * 根据x-id-token获取用户BladeX系统token信息
	 * @return 返回当前用户[包含完整用户信息]
	 */
	@ResponseBody
	@GetMapping("/getUserTokenByXIdToken")
	public Object getBladexTokenByXIdToken(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The token comes from the X-Id-Token header, or else from a parameter of that name; only
		// its presence is logged, never its value.
		String headerTokenX = request.getHeader("X-Id-Token");
		log.info("header.x-id-token present:{}", StrUtil.isNotBlank(headerTokenX));
		if (StrUtil.isBlank(headerTokenX)) {
			headerTokenX = request.getParameter("X-Id-Token");
			log.info("param.x-id-token present:{}", StrUtil.isNotBlank(headerTokenX));
		}

		if (StrUtil.isBlank(headerTokenX)) {
			throw new Exception("x-id-token不能为空");
		}
		log.info("当前请求x-id-token present:{}", StrUtil.isNotBlank(headerTokenX));
		// The caller's Authorization header is passed unchanged to the token lookup.
		String authorization = request.getHeader("Authorization");
		log.info("当前请求Authorization present:{}", StrUtil.isNotBlank(authorization));
		String tokenX = JwtUtil.getToken(headerTokenX);

		// A blank subject aborts the call; otherwise the subject is the identity used for the
		// token lookup.
		String subject = xIdTokenUtils.getSubject(tokenX);
		if (StrUtil.isBlank(subject)) {
			throw new Exception("根据x-id-token获取subject失败");
		}

		log.info("当前请求用户的subject:{}", subject);
		// 根据subject获取当前用户的token信息
		com.alibaba.fastjson.JSONObject tokenJson = GetSysUserAcessToken.getCasLoginTokenInfoWithClient(subject, authorization);
		log.info("根据subject获取当前用户包含token的完整用户信息是否成功:{}", tokenJson != null);
		// A null result becomes an exception; otherwise the fastjson object is returned as the
		// JSON body.
		if (tokenJson == null) {
			throw new Exception("获取用户token信息失败");
		}
		return tokenJson;
	}

	/**
	 * 学工单点登陆，准备跳转vue登录页面
	 */
	@ApiLog("学工工作台单点登录,准备跳转vue登录页面")
	@GetMapping(value = "/workRedirectUrl")
	public String workRedirectUrl(String security, String workTargetUrl) {
		String saberCasLoginUrl = ConfigNewUtils.getValueByCodeAndKey("swCas", "saber_cas_login_url");
		log.info("saberCaseLoginUrl = " + saberCasLoginUrl);
		// Same one-time exchange as redirectUrl, with workTargetUrl appended as received to both
		// the log line and the redirect.
		if (!StrUtil.hasBlank(security) && security.startsWith("security") && redisCache.exists(security)) {
			String account =  redisCache.get(security) + "";
			redisCache.del(security);
			String key = "sso" + UUID.randomUUID().toString().replaceAll("-", "") + RandomUtil.randomNumber();
			redisCache.setEx(key, account, 60L);
			log.info("跳转后端vue 单点登录页面url={}",saberCasLoginUrl + "?key="+key+ "&workTargetUrl=" + workTargetUrl);
			return "redirect:"+saberCasLoginUrl + "?key="+key + "&workTargetUrl=" + workTargetUrl;
		}

		log.info("非法请求直接跳转到-管理端单点登录页面，不带参数 url = {}", saberCasLoginUrl);
		return "redirect:"+saberCasLoginUrl;
	}

	private static boolean isAppAddress(String url, String appAddr) {
		try {
			URI target = new URI(url);
			// A target with neither scheme nor authority is relative and counts as an app address.
			if (target.getScheme() == null && target.getRawAuthority() == null) {
				return true;
			}
			URI base = new URI(appAddr);
			// Scheme and host must match ignoring case, and ports must be equal. An absent port
			// reads as -1, so a target with an explicit :443 does not match an APP_ADDR written
			// without a port.
			return target.getScheme() != null && target.getScheme().equalsIgnoreCase(base.getScheme())
				&& target.getHost() != null && target.getHost().equalsIgnoreCase(base.getHost())
				&& target.getPort() == base.getPort();
		} catch (URISyntaxException e) {
			// Unparseable input is treated as not an app address.
			return false;
		}
	}
	
}
