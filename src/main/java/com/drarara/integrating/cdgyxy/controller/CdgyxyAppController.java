/*
 * Handles the callback from the college app. It reads the "cdgyxy" third-party config and takes
 * the reqKey request parameter. It then gets a service token from the college API, reusing one
 * cached in Redis for 10 minutes, and trades that token plus reqKey for a college user id through
 * the validLogin endpoint. That id becomes a local access token, and the browser is redirected to
 * the configured dorm app URL with the token appended. Each failed step instead redirects to the
 * error page under APP_ADDR with a URL-encoded title and message, then returns so only one
 * redirect is sent.
 */
package com.drarara.integrating.cdgyxy.controller;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.drarara.thirdpart.utils.ConfigNewUtils;
import com.drarara.thirdpart.utils.GetSysUserAcessToken;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.redis.cache.BladeRedis;
import org.springblade.core.secure.TokenInfo;
import org.springblade.system.cache.SysCache;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 *
 * 对接成都工业学院App
 *
 *
 */

@Controller
@RequestMapping("/v1/openApi/cdgyxyapp")
@Api(value="成都工业学院APP", tags="成都工业学院APP")
public class CdgyxyAppController{
	private final static Logger log = LoggerFactory.getLogger(CdgyxyAppController.class);

	/**
	 * Keys used to read the URL and credential values out of the config JSON object.
	 */
	private final static String CONFIG_DORM_APP_URL = "dorm_app_url";//第三方配置url
	private final static String CONFIG_CDGYDX_URL = "cdgydx_url";//成都工业学院接口地址
	private final static String CONFIG_USET = "user" ;//成都工业学院账号
	private final static String CONFIG_PASS = "pass" ;//成都工业学院密码
	/**
	 * One Redis key holds the college API token for all callbacks, so every user shares the same
	 * cached token until it expires.
	 */
	private final static String TOKEN_REDIS_KEY = "cdgyxyapp_redirect";

	@Autowired
	private BladeRedis redisCache;

	@RequestMapping(value = "/redirect", method = {RequestMethod.GET, RequestMethod.POST})
	@ApiLog("成都工业学院APP对接oss")
	@ApiOperationSupport(order = 1)
	@ApiOperation(value = "成都工业学院APP对接", notes = "成都工业学院APP回调地址")
	public void redirect(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// APP_ADDR is the prefix of every error redirect; the relative error path is appended
		// directly with no separator added.
		String appAddr = SysCache.getParamByKey("APP_ADDR");
		//查询第三方配置是否存在
		JSONObject cdgyxy = ConfigNewUtils.getJsonObjectByCode("cdgyxy");
		// A null config ends the request before any setting is read.
		if (cdgyxy == null) {
			String path = StrUtil.format("pages/general/login/error?title={}&text={}", URLEncoder.encode("提示信息", "UTF-8"), URLEncoder.encode("请检查第三方配置成都工业学院APP配置是否开启！", "UTF-8"));
			response.sendRedirect(appAddr+path);
			return ;
		}
		//配置的第三方url地址
		String dormAppUrl = cdgyxy.getStr(CONFIG_DORM_APP_URL);
		String cdgyxyUrl = cdgyxy.getStr(CONFIG_CDGYDX_URL);
		String user = cdgyxy.getStr(CONFIG_USET);
		String pass = cdgyxy.getStr(CONFIG_PASS);
		log.info("成都工业学院APP配置: dormAppUrl={},cdgyxyUrl={},user={}",dormAppUrl,cdgyxyUrl,user);
		// All four settings are required; any blank one stops the handler before the college API
		// is called.
		if (StrUtil.hasBlank(dormAppUrl,cdgyxyUrl,user,pass)){
			String path = StrUtil.format("pages/general/login/error?title={}&text={}", URLEncoder.encode("提示信息", "UTF-8"), URLEncoder.encode("请检查第三方服务成都工业学院APP配置内容是否正确！", "UTF-8"));
			response.sendRedirect(appAddr+path);
			return;
		}

		// reqKey is not interpreted here; it is only forwarded unchanged to validLogin together
		// with the service token.
		String reqKey = request.getParameter("reqKey");
		log.info("成都工业学院APP回调：reqKey={}",reqKey);
		if (StrUtil.isBlank(reqKey)){
			String path = StrUtil.format("pages/general/login/error?title={}&text={}", URLEncoder.encode("提示信息", "UTF-8"), URLEncoder.encode("未获取到成都工业学院APP回调参数reqKey！", "UTF-8"));
			response.sendRedirect(appAddr+path);
			return;
		}

		HashMap<String,Object> reqTokenData = new HashMap<>();
		reqTokenData.put("user",user);
		reqTokenData.put("pass",pass);
		// The cast expects the String written by setEx below; a blank or missing value triggers a
		// fresh login.
		String token = (String) redisCache.get(TOKEN_REDIS_KEY);
		if (StrUtil.isBlank(token)){
			//调用登录接口 获取token
			String tokenJsonStr = this.getToken(cdgyxyUrl,reqTokenData);
			log.info("调用成都工业学院接口登录结果:{}",tokenJsonStr);
			// A response body that is not a JSON object makes parseObj throw, and the exception
			// leaves the handler with no redirect.
			JSONObject tokenJson = JSONUtil.parseObj(tokenJsonStr);
			token = tokenJson.getStr("token");
			if (StrUtil.isBlank(token)){
				String path = StrUtil.format("pages/general/login/error?title={}&text={}", URLEncoder.encode("提示信息", "UTF-8"), URLEncoder.encode("调用成都工业学院接口登录token异常！", "UTF-8"));
				response.sendRedirect(appAddr+path);
				return;
			}
			// The token is cached for TimeUnit.MINUTES.toSeconds(10) = 600 seconds; a token that
			// failed the blank check above is never cached.
			redisCache.setEx(TOKEN_REDIS_KEY,token,TimeUnit.MINUTES.toSeconds(10));
		}
		//校验token
		HashMap<String,Object> reqValidLoginData = new HashMap<>();
		reqValidLoginData.put("token",token);
		reqValidLoginData.put("reqKey",reqKey);
		// The response is expected to carry the user id in field "user"; on failure its "message"
		// field is added to the error text shown below.
		String userJsonStr = this.validLogin(cdgyxyUrl,reqValidLoginData);
		log.info("调用成都工业学院认证接口结果:reqKey={},userJsonStr:{}",reqKey,userJsonStr);
		JSONObject userJson = JSONUtil.parseObj(userJsonStr);
		String userId = userJson.getStr("user");
		log.info("成都工业学院APP获取用户id:{}",userId);
		if (StrUtil.isBlank(userId)){
			String path = StrUtil.format("pages/general/login/error?title={}&text={}", URLEncoder.encode("提示信息", "UTF-8"), URLEncoder.encode("获取用户身份失败！"+userJson.getStr("message"), "UTF-8"));
			log.info("跳转地址：{}",appAddr+path);
			response.sendRedirect(appAddr+path);
			return ;
		}

		//获取用户信息
		TokenInfo tokenInfo =  GetSysUserAcessToken.getTokenInfo(userId);
		// A blank local token means the college user id matched no account here, as the error
		// message tells the user.
		if (StrUtil.isBlank(tokenInfo.getToken())){
			String path = StrUtil.format("pages/general/login/error?title={}&text={}", URLEncoder.encode("提示信息", "UTF-8"), URLEncoder.encode(String.format("用户%s在本系统中不存在",userId), "UTF-8"));
			response.sendRedirect(appAddr+path);
			return ;
		}

		//拼接跳转地址
		log.info("第三方配置跳转地址======" + dormAppUrl);
		String url = dormAppUrl;
		// The token is appended verbatim, with no separator or encoding, so dormAppUrl must
		// already end exactly where the token belongs.
		url = url.concat(tokenInfo.getToken());
		// The token is masked with "***" so the log line does not expose it.
		log.info("要跳转的URl======" + StrUtil.replace(url, tokenInfo.getToken(), "***"));
		response.sendRedirect(url);
	}

	private String getToken(String url,Map<String,Object> params){
		// GET to the base URL plus "/auth/login", with user and pass sent as query parameters; the
		// raw body is returned for the caller to parse.
		return HttpUtil.get(url + "/auth/login",params);
	}

	private String validLogin(String url,Map<String,Object> params){
		// GET to the base URL plus "/sso/validLogin", with token and reqKey as query parameters;
		// the caller parses the raw body.
		return HttpUtil.get(url + "/sso/validLogin",params);
	}

}
