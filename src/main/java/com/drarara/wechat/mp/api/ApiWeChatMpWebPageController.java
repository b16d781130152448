/*
 * Drives WeChat official-account web authorization. authorize builds an OAuth2 URL with
 * snsapi_base scope for an appId, carries the encoded returnUrl in state, and redirects the
 * browser there. WeChat then calls userInfo, which exchanges the code for an openId and looks up
 * the bound account. It checks returnUrl and an optional casUrl against the account's configured
 * domain. It then redirects to the third party with appId and openId for binding, to the CAS URL,
 * or to returnUrl with an auth token. Every step needs the appId to exist both in
 * WxMpConfiguration's service map and in WxAccountService. Two more endpoints return a JS-SDK
 * signature and, to logged-in callers, the access token.
 */
package com.drarara.wechat.mp.api;

import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.URLUtil;

import com.drarara.thirdpart.utils.GetSysUserAcessToken;
import com.drarara.thirdpart.utils.UrlFormatUtils;

import com.drarara.wechat.mp.config.WxMpConfiguration;
import com.drarara.wechat.mp.entity.WxAccount;
import com.drarara.wechat.mp.service.IWxUserService;
import com.drarara.wechat.mp.service.WxAccountService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jodd.net.URLDecoder;

import lombok.AllArgsConstructor;

import me.chanjar.weixin.common.bean.WxJsapiSignature;
import me.chanjar.weixin.common.error.WxErrorException;
import me.chanjar.weixin.common.util.http.URIUtil;
import me.chanjar.weixin.mp.api.WxMpService;
import me.chanjar.weixin.common.bean.oauth2.WxOAuth2AccessToken;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.secure.TokenInfo;
import org.springblade.core.secure.utils.AuthUtil;
import org.springblade.core.tool.api.R;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 微信公众号网页授权及账户绑定
 */
@RestController
@AllArgsConstructor
@RequestMapping("/v1/openApi/wechat/mp")
@Api(value = "公众号网页授权及账户绑定",tags = "公众号网页授权及账户绑定API")
public class ApiWeChatMpWebPageController {
	private static final Logger log = LoggerFactory.getLogger(ApiWeChatMpWebPageController.class);

	private WxAccountService wxAccountService;
	private IWxUserService wxUserService;


	//微信网页授权
	@GetMapping("/login/{appId}")
	@ApiLog("微信公众号，网页端授权跳转")
	public void authorize(HttpServletResponse response, @PathVariable("appId") String appId,
						  @RequestParam("returnUrl") String returnUrl){


		// If either lookup misses, the method only logs and returns, so no redirect is sent.
		WxMpService wxService = WxMpConfiguration.getMpServices().get(appId);


		final WxAccount wxAccount = wxAccountService.getWxAccountByAppId(appId);

		if (wxAccount == null) {
			log.info("【微信网页授权】请检查第三方服务的公众号appId={}的配置是否接入", appId);
			return;
		}
		if (wxService == null) {
			log.info("【微信网页授权】请检查第三方服务的公众号管理是否接入此公众号appId={}", appId);
			return;
		}

		// The callback is built from the account's configured url plus a path that ends in this
		// controller's redirectUrl endpoint for the same appId.
		String domain = wxAccount.getUrl();

		//微信重定向接口地址
		String redirectUrl = domain + "/api/drarara-thirdpart/v1/openApi/wechat/mp/redirectUrl/" +
			appId;
		//完成微信网页授权
		//params1:授权后跳转的地址
		//params2:用户信息的权限范围
		//params3:state参数，携带编码后的returnUrl，回调时取回
		final String url = wxService.getOAuth2Service().buildAuthorizationUrl(redirectUrl,
			"snsapi_base"
			, URIUtil.encodeURIComponent(returnUrl));
		log.info("【微信网页授权】拼装的redirectURL==" + url);

		// An IOException is only printed, and the request ends without a redirect.
		try {
			response.sendRedirect(url);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@ApiLog("微信公众号，网页端授权回调")
	@GetMapping("/redirectUrl/{appId}")
	public void userInfo(HttpServletRequest request,
						 HttpServletResponse response,
						 @PathVariable("appId") String appId) throws Exception {

		//拿出链接上授权的code，state等信息
		String code = request.getParameter("code");
		// state holds the returnUrl that authorize encoded into the authorization URL.
		String returnUrl = request.getParameter("state");

		log.info("【公众号网页授权】code=={}", code);
		log.info("【公众号网页授权】state=={}", returnUrl);
		//微信的类
		WxMpService wxService = WxMpConfiguration.getMpServices().get(appId);

		WxOAuth2AccessToken wxMpOAuth2AccessToken = null;

		//用code 换取微信公众号的用户基本信息
		try {
			// A missing service and a failed code exchange both surface as a plain Exception. For
			// the failed exchange, the message is WeChat's error message.
			if (wxService == null) {
				throw new Exception("请检查第三方服务的公众号管理是否接入此公众号");
			}
			wxMpOAuth2AccessToken = wxService.getOAuth2Service().getAccessToken(code);
		} catch (WxErrorException e) {
			log.error("【wxMpOAuth2AccessToken】{}", e.toString());
			throw new Exception(e.getError().getErrorMsg());
		}
		//得到用户的openId
		String openId = wxMpOAuth2AccessToken.getOpenId();
		log.info("【公众号网页授权】openId=={}", openId);

		//根据appId和openId获取绑定的账号
		String account = wxUserService.getAccount(appId, openId);
		// Line breaks are stripped after decoding, so the value later placed in the redirect
		// header holds none.
		returnUrl = URLUtil.decode(returnUrl);
		String casUrl = "";
		returnUrl = returnUrl.replaceAll("[\\r\\n]", "");
		if (returnUrl.contains("casUrl")) {
			// Example: "/page?x=1&casUrl=/cas" splits into "/page" and "x=1&casUrl=/cas". casUrl
			// becomes the text after the last '=', which is "/cas", and returnUrl becomes "/page".
			// With more than one '?', casUrl stays empty, but returnUrl is still cut at the first
			// '?'.
			String[] split = returnUrl.split("\\?");
			if (split.length == 2) {
				casUrl = split[1].substring(split[1].lastIndexOf("=") + 1);
			}
			returnUrl = split[0];
		}

		// 跳转地址与cas地址须在公众号所配的域内
		WxAccount wxAccount = wxAccountService.getWxAccountByAppId(appId);
		// returnUrl must lie in the account's domain, and so must casUrl when one was given.
		// Otherwise the request fails with an exception.
		if (wxAccount == null || !UrlFormatUtils.isInSiteDomain(returnUrl, wxAccount.getUrl())
			|| StrUtil.isNotBlank(casUrl) && !UrlFormatUtils.isInSiteDomain(casUrl, wxAccount.getUrl())) {
			throw new Exception("returnUrl不合法");
		}
		if (StrUtil.isBlank(account)) {
			//未绑定,重定向到第三方系统,进行用户绑定或临时登录处理
			if (StrUtil.isBlank(casUrl)) {
				// Uses '&' if returnUrl already has a query string and '?' if it does not.
				if (returnUrl.contains("?")) {
					returnUrl += "&appId=" + appId + "&openId=" + openId;
				} else {
					returnUrl += "?appId=" + appId + "&openId=" + openId;
				}
				log.info("跳转第三方的returnUrl={}", returnUrl);
				response.sendRedirect(returnUrl);
			} else {
				log.info("跳转cas认证casUrl={},cas单点跳转的地址returnUrl={}", casUrl, returnUrl);
				// returnUrl is encoded because it travels as the targetUrl parameter of the CAS
				// URL.
				returnUrl = URLUtil.encode(returnUrl);
				String url = casUrl + "?targetUrl=" + returnUrl + "&appId=" + appId + "&openId=" + openId;
				log.info("跳转cas认证url =={}", url);
				response.sendRedirect(url);
			}
		} else {
			//已经绑定,获取用户的access_token，重定向带上token到第三方系统,进行免登处理
			TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfo(account);
			// If no token can be obtained for the bound account, the browser goes to returnUrl
			// without an auth parameter.
			if (StrUtil.isNotBlank(tokenInfo.getToken())) {
				String url = "";
				if (returnUrl.contains("?")) {
					url = returnUrl.concat("&auth=");
				} else {
					url = returnUrl.concat("?auth=");
				}
				url = url.concat(tokenInfo.getToken()) + "&appId=" + appId + "&openId=" + openId;
				log.info("【跳转第三方的】returnUrl=={}", returnUrl);
				response.sendRedirect(url);
			} else {
				log.error("获取token 失败，系统中可能无此用户，绑定表中有此用户{}，请检查", account);
				log.info("【跳转第三方的】returnUrl=={} ", returnUrl);
				response.sendRedirect(returnUrl);
			}
		}
	}


	//微信公众号，获取签名
	@ApiLog("微信公众号，获取jsapi签名")
	@ApiOperation(value = "微信公众号，获取jsapi签名", notes = "微信公众号，获取jsapi签名")
	@GetMapping("/getWxJsapiSignature")
	public R WxJsapiSignature(@RequestParam(name = "url") String url,
												@RequestParam(name = "appId") String appId) {
		WxJsapiSignature wxJsapiSignature;
		/*微信的类*/
		try {
			WxMpService wxMpService = WxMpConfiguration.getMpServices().get(appId);
			if (wxMpService == null) {
				throw new Exception("请检查第三方服务的公众号管理是否接入此公众号");
			}
			//对传入的url解码后再生成签名
			wxJsapiSignature = wxMpService.createJsapiSignature(URLDecoder.decode(url,"UTF-8"));
			log.debug("微信获取jsapi签名成功,accessToken={}", wxJsapiSignature);
		} catch (Exception e) {
			log.error("微信获取jsapi签名失败，错误信息：{}", e.toString());
			e.printStackTrace();
			// Any failure, including an unknown appId, yields a false status instead of an error
			// body.
			return R.status(false);
		}
		return R.data(wxJsapiSignature);
	}

	//微信公众号，获取token
	@ApiLog("微信公众号，获取token")
	@ApiOperation(value = "微信公众号，获取token", notes = "微信公众号，获取token")
	@GetMapping("/getAccessToken")
	public R getAccessToken(@RequestParam(name = "appId") String appId) {
		// 平台的access_token只交给已登录的调用方
		if (AuthUtil.getUser() == null) {
			// Requests without a logged-in user get a 401 failure before any WeChat call is made.
			return R.fail(401, "请求未授权");
		}
		/*微信的类*/
		WxMpService wxMpService = WxMpConfiguration.getMpServices().get(appId);
		if (wxMpService == null) {
			log.error("【微信对话服务】请检查第三方服务的公众号管理是否接入此公众号appId={}", appId);
			return R.status(false);
		}
		String accessToken = "";
		try {
			accessToken = wxMpService.getAccessToken();
			log.debug("【微信对话服务】之获取accessToken成功");
		} catch (WxErrorException e) {
			log.error("【微信对话服务】之获取accessToken失败，错误信息：{}", e.toString());
			e.printStackTrace();
			return R.status(false);
		}
		return R.data(accessToken);
	}
}
