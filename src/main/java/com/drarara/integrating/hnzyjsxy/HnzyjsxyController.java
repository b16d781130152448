/*
 * Handles a redirect from the other college's app without calling any external API. The "hnzyjsxy"
 * config names which request parameters carry the user id (req_key) and a second value
 * (req_other). The user id becomes a local access token. The second value is cached in Redis under
 * "hnzyjsxy_stu_" plus the user id for a configurable number of minutes. The browser then goes to
 * dorm_app_url with the token appended. Failures redirect to the error page under APP_ADDR.
 */
package com.drarara.integrating.hnzyjsxy;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;

import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.drarara.thirdpart.utils.ConfigNewUtils;
import com.drarara.thirdpart.utils.GetSysUserAcessToken;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.net.URLEncoder;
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
 * 对接河南职业技术学院App
 *
 *
 */

@Controller
@RequestMapping("/v1/openApi/hnzyjsxyapp")
@Api(value="河南职业技术学院", tags="河南职业技术学院")
public class HnzyjsxyController {
	private final static Logger log = LoggerFactory.getLogger(HnzyjsxyController.class);

	private final static String CONFIG_DORM_APP_URL = "dorm_app_url";//第三方配置url
	private final static String CONFIG_SOURCE_URL = "source_url";//源地址
	private final static String CONFIG_TIME_OUT_MINUTES = "time_out_minutes";//过期时间分钟 默认30分钟
	/**
	 * The config value under this key is a request parameter name, not a value; the handler reads
	 * that parameter from the incoming request.
	 */
	private final static String CONFIG_REQ_KEY = "req_key";//请求参数key
	private final static String CONFIG_REQ_OTHER = "req_other" ;//请求参数2 key
	/**
	 * Prefix of the per-user Redis key; for user id "2021001" the key becomes
	 * "hnzyjsxy_stu_2021001".
	 */
	private final static String CONFIG_HNZYJSXY_REDIS_KEY = "hnzyjsxy_stu_";//河南职业技术学院缓存key

	@Autowired
	private BladeRedis redisCache;

	@RequestMapping(value = "/redirect", method = {RequestMethod.GET, RequestMethod.POST})
	@ApiLog("河南职业技术学院APP对接")
	@ApiOperationSupport(order = 1)
	@ApiOperation(value = "河南职业技术学院对接", notes = "河南职业技术学院对接地址")
	public void redirect(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String appAddr = SysCache.getParamByKey("APP_ADDR");
		//查询第三方配置是否存在
		JSONObject hnzyjsxy = ConfigNewUtils.getJsonObjectByCode("hnzyjsxy");
		if (hnzyjsxy == null) {
			String path = StrUtil.format("pages/general/login/error?title={}&text={}", URLEncoder.encode("提示信息", "UTF-8"), URLEncoder.encode("请检查第三方配置河南职业技术学院APP配置是否开启！", "UTF-8"));
			response.sendRedirect(appAddr+path);
			return ;
		}
		//配置的第三方url地址
		String dormAppUrl = hnzyjsxy.getStr(CONFIG_DORM_APP_URL);
		String reqKey = hnzyjsxy.getStr(CONFIG_REQ_KEY);
		String requOtherKey = hnzyjsxy.getStr(CONFIG_REQ_OTHER);
		String timeOutMinute = hnzyjsxy.getStr(CONFIG_TIME_OUT_MINUTES);
		log.info("河南职业技术学院APP配置: dormAppUrl={},reqKey={},requOtherVal={},timeOutMinute={}",
				dormAppUrl,reqKey,requOtherKey,timeOutMinute);
		// Only dorm_app_url and req_key are required here; req_other and time_out_minutes are not
		// checked at this point.
		if (StrUtil.hasBlank(dormAppUrl,reqKey)){
			String path = StrUtil.format("pages/general/login/error?title={}&text={}", URLEncoder.encode("提示信息", "UTF-8"), URLEncoder.encode("请检查第三方服务河南职业技术学院APP配置内容是否正确！", "UTF-8"));
			response.sendRedirect(appAddr+path);
			return;
		}

		String reqKeyVal = request.getParameter(reqKey);
		String requOtherKeyVal = request.getParameter(requOtherKey);
		log.info("河南职业技术学院APP回调：reqKeyVal={},requOtherKey={}",reqKeyVal,requOtherKey);
		// Both parameter values must be present and non-blank before any user lookup.
		if (StrUtil.hasBlank(reqKeyVal,requOtherKeyVal)){
			String path = StrUtil.format("pages/general/login/error?title={}&text={}", URLEncoder.encode("提示信息", "UTF-8"), URLEncoder.encode("未获取到河南职业技术学院APP请求参数！", "UTF-8"));
			response.sendRedirect(appAddr+path);
			return;
		}
		// 获取用户信息
		TokenInfo tokenInfo =  GetSysUserAcessToken.getTokenInfo(reqKeyVal);
		if (StrUtil.isBlank(tokenInfo.getToken())){
			String path = StrUtil.format("pages/general/login/error?title={}&text={}", URLEncoder.encode("提示信息", "UTF-8"), URLEncoder.encode(String.format("用户%s在本系统中不存在",reqKeyVal), "UTF-8"));
			response.sendRedirect(appAddr+path);
			return ;
		}

		// Default of 30 minutes gives 1800 seconds below; a non-numeric setting makes
		// Long.parseLong throw NumberFormatException out of the handler.
		if (StrUtil.isBlank(timeOutMinute)){
			timeOutMinute="30";
		}
		//存缓存过期时间
		redisCache.setEx(CONFIG_HNZYJSXY_REDIS_KEY+reqKeyVal,requOtherKeyVal,TimeUnit.MINUTES.toSeconds(Long.parseLong(timeOutMinute)));
		//拼接跳转地址
		log.info("第三方配置跳转地址======" + dormAppUrl);
		String url = dormAppUrl;
		// The token is appended verbatim with no separator or encoding, so dormAppUrl must already
		// end where the token belongs.
		url = url.concat(tokenInfo.getToken());
		log.info("要跳转的URl======" + StrUtil.replace(url, tokenInfo.getToken(), "***"));
		response.sendRedirect(url);
	}

}
