/*
 * Runs the enterprise WeChat web login for one agent and serves WeChat credentials to the page.
 * authorize sends the browser to the authorization page, with the caller's return URL
 * Base64-encoded into the state. userInfo then handles the callback: it turns the returned code
 * into a user id, maps that id to a system token, and redirects to the return URL with the token
 * added. Both steps look up the agent's CpConfig. Its url is used to build the callback address
 * and limits which return URLs are accepted. Callback failures redirect to an error page under the
 * APP_ADDR system parameter, with a URL-encoded title and text.
 */
package com.drarara.wechat.cp.api;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.util.StrUtil;

import com.drarara.thirdpart.utils.GetSysUserAcessToken;
import com.drarara.thirdpart.utils.UrlFormatUtils;

import com.drarara.wechat.cp.config.WxCpConfiguration;
import com.drarara.wechat.cp.entity.CpConfig;
import com.drarara.wechat.cp.service.ICpConfigService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jodd.net.URLDecoder;

import me.chanjar.weixin.common.bean.WxJsapiSignature;
import me.chanjar.weixin.common.error.WxErrorException;
import me.chanjar.weixin.common.util.http.URIUtil;
import me.chanjar.weixin.cp.api.WxCpService;
import me.chanjar.weixin.cp.bean.WxCpAgentJsapiSignature;
import me.chanjar.weixin.cp.bean.WxCpOauth2UserInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.secure.TokenInfo;
import org.springblade.core.secure.utils.AuthUtil;
import org.springblade.core.tool.api.R;
import org.springblade.system.cache.DictBizCache;
import org.springblade.system.cache.SysCache;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 企业微信网页授权Controller
 */

@RestController
@RequestMapping("/v1/openApi/wechat/cp")
@Api(value = "企业微信网页授权", tags = "企业微信网页授权API")
public class ApiWeChatCpWebPageController {
	private static final Logger log = LoggerFactory.getLogger(ApiWeChatCpWebPageController.class);
	/**
	 * Supplies the per-agent CpConfig. Its url serves as the site domain both for the callback
	 * address and for the returnUrl check in userInfo.
	 */
	@Autowired
	private ICpConfigService cpConfigService;

	/**
	 * 调用微信接口，高级接口第一步：获取code
	 */
	@GetMapping("/login/{agentId}")
	@ApiLog(value = "企业微信，网页端授权跳转")
	public void authorize(HttpServletResponse response, @PathVariable("agentId") Integer agentId, @RequestParam("returnUrl") String returnUrl) {
		WxCpService cpService = WxCpConfiguration.getCpService(agentId);
		CpConfig cpConfig = cpConfigService.getByAgentId(agentId);
		if (cpConfig == null) {
			log.info("【企业微信网页授权】请检查第三方服务的agentId={}的配置是否接入", agentId);
			return;
		}

		String domain = cpConfig.getUrl();
		// This path must reach the userInfo mapping below through the gateway prefix, or the code
		// comes back to no handler. For agentId 1000002 it ends in /redirectUrl/1000002.
		String redirectUrl = domain + "/api/drarara-thirdpart/v1/openApi/wechat/cp/redirectUrl/" + agentId;//回调地址
		// Base64 keeps a return URL that carries its own "?" and "&" as a single state value, and
		// userInfo decodes it back.
		String base64returnUrl = Base64.encode(returnUrl);
		// the state is carried URL-encoded: a "+" of the Base64 would come back as a space
		String url = cpService.getOauth2Service().buildAuthorizationUrl(redirectUrl, URIUtil.encodeURIComponent(base64returnUrl), "snsapi_base");
		log.info("【企业微信网页授权】拼装的redirectURL==" + url);
		try {
			response.sendRedirect(url);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 调用微信接口，高级接口第二步：通过code换取网页授权用户信息
	 */
	@ApiLog(value = "企业微信，网页端授权回调")
	@GetMapping("/redirectUrl/{agentId}")
	public void userInfo(HttpServletRequest request, HttpServletResponse response, @PathVariable("agentId") Integer agentId) throws Exception {
		String code = request.getParameter("code"); // 网页授权接口微信服务器返回给回调地址的参数
		String base64ReturnUrl = request.getParameter("state");// 跳转页面路径
		// The container has already URL-decoded the state parameter, so decodeStr receives the
		// plain Base64 text produced in authorize.
		String returnUrl = Base64.decodeStr(base64ReturnUrl);
		log.info("【企业微信网页授权】code=={}", code);
		log.info("【企业微信网页授权】state=={}", returnUrl);

		WxCpService cpService = WxCpConfiguration.getCpService(agentId);
		CpConfig cpConfig = cpConfigService.getByAgentId(agentId);
		if (cpConfig == null) {
			String appAddr = SysCache.getParamByKey("APP_ADDR");
			String path = StrUtil.format("pages/general/login/error?title={}&text={}", URLEncoder.encode("提示信息", "UTF-8"), URLEncoder.encode("【企业微信网页授权】请检查第三方服务的配置是否接入", "UTF-8"));
			response.sendRedirect(appAddr + path);
			log.info("【企业微信网页授权】请检查第三方服务的agentId={}的配置是否接入", agentId);
			return;
		}
		// Runs before the code is exchanged, so a token is only ever appended to a return URL
		// inside the configured site domain.
		if (!UrlFormatUtils.isInSiteDomain(returnUrl, cpConfig.getUrl())) {
			String appAddr = SysCache.getParamByKey("APP_ADDR");
			String path = StrUtil.format("pages/general/login/error?title={}&text={}", URLEncoder.encode("提示信息", "UTF-8"), URLEncoder.encode("returnUrl不合法", "UTF-8"));
			response.sendRedirect(appAddr + path);
			return;
		}
		try {
			// A code can be exchanged only once, so a repeated callback fails here and lands on
			// the "获取userId失败" page.
			WxCpOauth2UserInfo userInfo = cpService.getOauth2Service().getUserInfo(code); // 根据code获取企业微信用户userId
			TokenInfo tokenInfo;
			// When the code maps to no userId, none of the branches below runs and no redirect is
			// sent.
			if (StrUtil.isNotBlank(userInfo.getUserId())) {
				tokenInfo = GetSysUserAcessToken.getTokenInfo(userInfo.getUserId());
				if (StrUtil.isNotBlank(tokenInfo.getToken())) {
					String url = "";
					// The token goes in as a query parameter. "/home?a=1" becomes
					// "/home?a=1&auth=<token>&agentId=1000002", and "/home" becomes
					// "/home?auth=<token>&agentId=1000002".
					if (returnUrl.contains("?")) {
						url = returnUrl.concat("&auth=");
					} else {
						url = returnUrl.concat("?auth=");
					}

					url = url.concat(tokenInfo.getToken()) + "&agentId=" + cpConfig.getAgentId();
					log.info("【企业微信跳转第三方的】returnUrl=={}", returnUrl);
					response.sendRedirect(url);
				} else {
					String appAddr = SysCache.getParamByKey("APP_ADDR");
					// The message comes from the business dictionary, so it can be changed without
					// code. When the entry is missing, the fixed default below is shown.
					String tips = DictBizCache.getValue("thirdpart_integrate_tips", "wechat_cp_within_token");
					String path = StrUtil.format("pages/general/login/error?title={}&text={}", URLEncoder.encode("提示信息", "UTF-8"), URLEncoder.encode(StrUtil.nullToDefault(tips, "您不在业务名单中，无系统访问权限！"), "UTF-8"));
					response.sendRedirect(appAddr + path);
				}
			}
		} catch (WxErrorException e) {
			e.printStackTrace();
			String appAddr = SysCache.getParamByKey("APP_ADDR");
			String path = StrUtil.format("pages/general/login/error?title={}&text={}", URLEncoder.encode("提示信息", "UTF-8"), URLEncoder.encode("获取userId失败", "UTF-8"));
			response.sendRedirect(appAddr + path);
		}
	}

	/**
	 * Signs the page URL for the enterprise-level JSAPI config. The caller passes the URL encoded,
	 * and it is decoded once so the signature covers the exact address the page loads.
	 */
	@GetMapping("/getWxJsapiSignature")
	@ApiLog(value = "企业微信，获取jsapi签名")
	@ApiOperation(value = "微信公众号，获取jsapi签名", notes = "微信公众号，获取jsapi签名")
	public R WxJsapiSignature(HttpServletResponse response, @RequestParam(name = "url") String url, @RequestParam(name = "agentId") Integer agentId) {
		WxJsapiSignature wxJsapiSignature = null;
		try {
			WxCpService wxCpService = WxCpConfiguration.getCpService(agentId);
			if (wxCpService == null) {
				String appAddr = SysCache.getParamByKey("APP_ADDR");
				String path = StrUtil.format("pages/general/login/error?title={}&text={}", URLEncoder.encode("提示信息", "UTF-8"), URLEncoder.encode("请检查第三方服务的企业微信是否接入此公众号", "UTF-8"));
				response.sendRedirect(appAddr + path);
			}
			wxJsapiSignature = wxCpService.createJsapiSignature(URLDecoder.decode(url, "UTF-8"));
			log.debug("企业微信获取jsapi签名成功,accessToken={}", wxJsapiSignature);
		} catch (Exception e) {
			// Any failure, including a missing service or a bad url encoding, is reported to the
			// caller only as R.status(false).
			log.error("企业微信获取jsapi签名失败，错误信息：{}", e.toString());
			e.printStackTrace();
			return R.status(false);
		}

		return R.data(wxJsapiSignature);
	}

	/**
	 * Uses the default service, taken without an agentId, and builds the agent-level signature
	 * that the page needs in addition to the enterprise one.
	 */
	@GetMapping("/getWxJsapiSignatureV2")
	@ApiLog(value = "企业微信，获取jsapi签名")
	@ApiOperation(value = "企业微信，获取jsapi签名", notes = "企业微信，获取jsapi签名")
	public R getWxJsapiSignatureV2(@RequestParam(name = "url") String url) {
		WxCpAgentJsapiSignature wxCpAgentJsapiSignature = null;
		try {
			WxCpService wxCpService = WxCpConfiguration.getCpService();
			// When no default service is configured, no exception is raised and the response
			// carries null data.
			if (wxCpService != null) {
				wxCpAgentJsapiSignature = wxCpService.createAgentJsapiSignature(URLDecoder.decode(url, "UTF-8"));
			}
			log.info("createAgentJsapiSignature = {}", wxCpAgentJsapiSignature);
		} catch (Exception e) {
			log.error("企业微信获取jsapi签名失败，错误信息：{}", e.toString());
			e.printStackTrace();
			return R.status(false);
		}

		return R.data(wxCpAgentJsapiSignature);
	}

	@ApiLog(value = "企业微信，获取token")
	@GetMapping("/getAccessToken")
	@ApiOperation(value = "企业微信，获取token", notes = "企业微信，获取token")
	public R getAccessToken(@RequestParam(name = "agentId") Integer agentId) {
		// 平台的access_token只交给已登录的调用方
		if (AuthUtil.getUser() == null) {
			// Anonymous callers get a 401 before any service lookup, so the platform token never
			// leaves for an unauthenticated request.
			return R.fail(401, "请求未授权");
		}
		WxCpService wxCpService = WxCpConfiguration.getCpService(agentId);
		if (wxCpService == null) {
			log.error("【企业微信对话服务】请检查第三方服务的agentId={}的配置是否接入", agentId);
			return R.status(false);
		}
		// Stays empty only on the exception path, and that path returns early, so a successful
		// response always carries the token from the service.
		String accessToken = "";
		try {
			accessToken = wxCpService.getAccessToken();
			log.debug("【企业微信对话服务】之获取accessToken成功");
		} catch (WxErrorException e) {
			log.error("【企业微信对话服务】之获取accessToken失败，错误信息：{}", e.toString());
			e.printStackTrace();
			return R.status(false);
		}

		return R.data(accessToken);
	}
}
