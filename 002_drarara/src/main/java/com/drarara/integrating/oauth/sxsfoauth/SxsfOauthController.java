/*
 * Handles the callback from the partner university's app by reading the "sxsf" third-party config,
 * taking an authorization code from a request parameter whose name comes from that config,
 * exchanging it with a server access token for the user's number, and issuing a local login token
 * for that number. On success the browser is redirected to the configured app URL with the token
 * appended. Every failure redirects instead to an error page under the APP_ADDR system parameter,
 * with a URL-encoded title and message. Each check returns right after its redirect, so one
 * request gets at most one redirect.
 */
package com.drarara.integrating.oauth.sxsfoauth;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.drarara.thirdpart.utils.ConfigNewUtils;
import com.drarara.thirdpart.utils.GetSysUserAcessToken;
import com.drarara.thirdpart.utils.SxsfGetTokenUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.secure.TokenInfo;
import org.springblade.system.cache.SysCache;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RefreshScope
@RequestMapping("/v1/openApi/oauth/sxsfapp")
@Api(value = "甲方高校Oauth认证授权", tags = "甲方高校Oauth认证授权")
public class SxsfOauthController {
	private static final Logger log = LoggerFactory.getLogger(SxsfOauthController.class);
	/**
	 * Keys read from the "sxsf" config JSON. Only dorm_app_url and req_key are required; appid and
	 * appsecret are only logged here.
	 */
	private static final String CONFIG_DORM_APP_URL = "dorm_app_url";//甲方高校APP配置
	private static final String CONFIG_APP_ID = "appid";
	private static final String CONFIG_APPSECRET = "appsecret";
	private static final String CONFIG_REQ_KEY = "req_key";
	private static final String CONFIG_REQ_OTHER = "req_other";

	/**
	 * StrUtil.format fills the two {} placeholders in order: first the callback code, then the
	 * access token.
	 */
	private String userByCodeUrl = "https://mp.university.example/uc/api/oauth/user-by-code?code={}&access_token={}";

	@ApiLog("甲方高校APP对接")
	@RequestMapping(value = "/redirect", method = {RequestMethod.GET, RequestMethod.POST})
	@ApiOperationSupport(order = 1)
	@ApiOperation(value = "甲方高校APP对接", notes = "甲方高校APP对接")
	public void redirect(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Error paths start without a slash and are concatenated directly onto this value, so it
		// is expected to end with one.
		String appAddr = SysCache.getParamByKey("APP_ADDR");
		JSONObject sxsfConfig = ConfigNewUtils.getJsonObjectByCode("sxsf");
		if (sxsfConfig == null) {
			String path =StrUtil.format("pages/general/login/error?title={}&text={}", URLEncoder.encode("提示信息","UTF-8"), URLEncoder.encode("请检查第三方配置甲方高校APP配置是否开启！","UTF-8"));
			response.sendRedirect(appAddr+path);
			return;
		}

		String dormAppUrl = sxsfConfig.getStr(CONFIG_DORM_APP_URL);
		String reqKey = sxsfConfig.getStr(CONFIG_REQ_KEY);
		String requOtherKey = sxsfConfig.getStr(CONFIG_REQ_OTHER);
		String appid  = sxsfConfig.getStr(CONFIG_APP_ID);
		String appsecret = sxsfConfig.getStr(CONFIG_APPSECRET);
		// The secret is masked unless it is blank, so the log only shows whether it is set.
		log.info("甲方高校APP配置: dormAppUrl={},reqKey={},requOtherVal={},appid={},appsecret={}",dormAppUrl,reqKey,requOtherKey,appid,StrUtil.isBlank(appsecret) ? appsecret : "******");
		// dormAppUrl is the success target and reqKey names the parameter carrying the code; the
		// other settings may be blank.
		if (StrUtil.hasBlank(dormAppUrl, reqKey)) {
			String path =StrUtil.format("pages/general/login/error?title={}&text={}", URLEncoder.encode("提示信息","UTF-8"), URLEncoder.encode("请检查第三方服务甲方高校APP配置内容是否正确！","UTF-8"));
			response.sendRedirect(appAddr+path);
			return;
		}

		// reqKey is a parameter name, not a value: if reqKey is "code", this reads request
		// parameter "code". The req_other parameter is read only for logging.
		String reqKeyVal = request.getParameter(reqKey);
		String requOtherKeyVal = request.getParameter(requOtherKey);
		log.info("甲方高校APP回调：reqKeyVal={},requOtherKeyVal={}",reqKeyVal,requOtherKeyVal);
		if (StrUtil.hasBlank(reqKeyVal)) {
			String path =StrUtil.format("pages/general/login/error?title={}&text={}", URLEncoder.encode("提示信息","UTF-8"), URLEncoder.encode("未获取到甲方高校APP回调参数！","UTF-8"));
			response.sendRedirect(appAddr+path);
			return;
		}

		// The server-side access token does not depend on the user's request; the user lookup
		// needs it as its access_token argument.
		String token = SxsfGetTokenUtils.getAccessToken();
		if (StrUtil.isBlank(token)) {
			String path =StrUtil.format("pages/general/login/error?title={}&text={}", URLEncoder.encode("提示信息","UTF-8"), URLEncoder.encode("获取到甲方高校APP token失败！","UTF-8"));
			log.error("获取甲方高校APP access_token失败");
			response.sendRedirect(appAddr+path);
			return;
		}

		// 根据code 和 token 获取用户信息
		String userInfoUrl = StrUtil.format(userByCodeUrl, reqKeyVal, token);
		String number = getUserInfo(userInfoUrl);
		if (StrUtil.isBlank(number)) {
			String path =StrUtil.format("pages/general/login/error?title={}&text={}", URLEncoder.encode("提示信息","UTF-8"), URLEncoder.encode("获取到甲方高校APP "+"用户信息失败","UTF-8"));
			log.error("获取到甲方高校APP "+"用户信息失败");
			response.sendRedirect(appAddr+path);
			return;
		}

		// Maps the partner's user number to a local account and issues a token; a blank token is
		// reported as the user not existing here.
		TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfo(number);
		if (StrUtil.isBlank(tokenInfo.getToken())) {
			String path =StrUtil.format("pages/general/login/error?title={}&text={}", URLEncoder.encode("提示信息","UTF-8"), URLEncoder.encode(String.format("用户%s在本系统中不存在", number),"UTF-8"));
			response.sendRedirect(appAddr+path);
			return;
		}

		log.info("第三方配置跳转地址======"+dormAppUrl);
		String url = dormAppUrl;
		// The token is appended as is, so dorm_app_url must already end where the token belongs,
		// for example with a parameter name and "=".
		url= url.concat(tokenInfo.getToken());
		log.info("要跳转的URl======"+StrUtil.replace(url, tokenInfo.getToken(), "***"));
		response.sendRedirect(url);
	}

	/**
	 * Returns d.role.number only when field e equals 0, so {"e":0,"d":{"role":{"number":"X"}}}
	 * yields X. A blank body, another e, a missing d or role, or a parse error all reach the
	 * shared error log and return null.
	 */
	private String getUserInfo(String userInfoUrl) {
		// This call sits outside the try block, so a failed HTTP request propagates out of
		// redirect instead of returning null.
		String userInfoJson = HttpUtil.get(userInfoUrl);
		log.info("获取甲方高校APP userInfoJson：{}", userInfoJson);
		if (StrUtil.isNotBlank(userInfoJson)) {
			try {
				JSONObject jsonObject = JSONUtil.parseObj(userInfoJson);
				// Comparing from the constant side means a missing "e" (getInt gives null) counts
				// as failure without a NullPointerException.
				if (Integer.valueOf(0).equals(jsonObject.getInt("e"))) {
					JSONObject userInfo = jsonObject.getJSONObject("d");
					JSONObject role = userInfo == null ? null : userInfo.getJSONObject("role");
					if (role != null) {
						return role.getStr("number");
					}
				}
			} catch (RuntimeException e) {
				log.error("解析甲方高校APP userInfoJson异常", e);
			}
		}
		log.error("获取甲方高校APP userInfoJson失败：{}", userInfoJson);
		return null;
	}

}
