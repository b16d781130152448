/*
 * Turns a signed message link into a redirect and can log the recipient in by attaching a token.
 * Each of the three GET handlers reads url, n and s, recomputes a check value from url and n, and
 * rejects the request if that value differs from s. It then recovers an "account_seconds" string
 * from n, rejects links older than the configured window, and redirects to the decoded url, adding
 * an auth parameter when a token is issued for the account. Failures come back as plain text
 * bodies, while successful paths write a redirect and return null. The tutor and department
 * handlers also append teacherType=tutor before any further processing.
 */
package com.drarara.thirdpart.api;

import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.URLUtil;

import com.drarara.thirdpart.utils.GetSysUserAcessToken;
import com.drarara.thirdpart.utils.MessageUrlRsaUtil;

import io.swagger.annotations.Api;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.secure.TokenInfo;
import org.springblade.system.cache.SysCache;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 第三方 消息url处理类 Api
 */
@RestController
@RequestMapping("/v1/openApi/message")
@Api(value = "消息url处理类", tags = "第三方 消息url处理类 Api")
public class ApiMessageHandlerController {

	private static final Logger log = LoggerFactory.getLogger(ApiMessageHandlerController.class);

	/**
	 * Plain redirect variant: the target url is passed through unchanged apart from the auth
	 * parameter.
	 */
	@GetMapping("/toUrl")
	@ApiLog("统一消息url 跳转地址")
	public String toUrl(HttpServletRequest request, HttpServletResponse response) throws IOException {
		//得到客户端传来的参数
		String url = request.getParameter("url");
		String n = request.getParameter("n");
		String s = request.getParameter("s");

		String returnUrl = URLUtil.decode(url);

		if (StrUtil.hasBlank(url, n, s)) {
			log.error("url={}, n={}, s={}", url, n, s);
			return "参数缺失";
		}

		// The check uses the raw url parameter as received, while the redirect uses the decoded
		// returnUrl, so a link's s must match the value computed over the encoded form.
		String s1 = MessageUrlRsaUtil.infoAbstract(url, n);
		if (!StrUtil.equals(s, s1)) {
			log.error(" s={}, s1={}", s, s1);
			return "此链接无效，参数已被篡改";
		}
		// A blank result sends the user to the target without any login token instead of failing.
		String accountStr = MessageUrlRsaUtil.decryptStr(n);
		if (StrUtil.isBlank(accountStr)) {
			response.sendRedirect(returnUrl);
			return null;
		}

		// Expects exactly one underscore: "u1_1000" gives account "u1" and timestamp 1000, while
		// an account that contains an underscore yields three parts and is rejected.
		String[] split = accountStr.split("_");
		if (split.length != 2) {
			log.error("系统错误,split={}", (Object) split);
			return "系统错误";
		}
		long l1 = System.currentTimeMillis() / 1000;
		// A non-numeric second part makes parseLong throw NumberFormatException out of the
		// handler.
		long l2 = Long.parseLong(split[1]);
		// Absolute age in seconds, so a timestamp in the future is measured the same way as one in
		// the past.
		long l3 = l1 > l2 ? l1 - l2 : l2 - l1;
		String day = SysCache.getParamByKey("MESSAGE_TIME");
		// Default window is 30 days in seconds; MESSAGE_TIME overrides it in days, e.g. "7" gives
		// 86400 * 7 = 604800.
		long times = 2592000L;
		if (StrUtil.isNotBlank(day) && NumberUtil.isNumber(day)) {
			int i = NumberUtil.parseInt(day);
			times = 86400L * i;
		}

		// A window of zero or less (MESSAGE_TIME "0" or negative) turns expiry off, because times
		// > 0 fails.
		if (l3 > times && times > 0) {
			return "该消息已过期";
		}
		String account = split[0];
		TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfo(account);
		String token = tokenInfo.getToken();
		if (StrUtil.isNotBlank(token)) {
			//判断链接中是否带入参数
			returnUrl = returnUrl.contains("?") ? returnUrl + "&" : returnUrl + "?";
			response.sendRedirect(returnUrl + "auth=" + token);
		} else {
			response.sendRedirect(returnUrl);
		}
		// Returning null means Spring writes no body, since sendRedirect has already committed the
		// response.
		return null;
	}

	@GetMapping("/toTutorUrl")
	@ApiLog("统一消息url 跳转地址")
	public String toTutorUrl(HttpServletRequest request, HttpServletResponse response) throws IOException {
		//得到客户端传来的参数
		String url = request.getParameter("url");
		String n = request.getParameter("n");
		String s = request.getParameter("s");

		String returnUrl = URLUtil.decode(url);

		if (StrUtil.hasBlank(url, n, s)) {
			log.error("url={}, n={}, s={}", url, n, s);
			return "参数缺失";
		}

		String s1 = MessageUrlRsaUtil.infoAbstract(url, n);
		if (!StrUtil.equals(s, s1)) {
			log.error(" s={}, s1={}", s, s1);
			return "此链接无效，参数已被篡改";
		}
		// Added before decryption, so even the blank-account redirect carries teacherType=tutor;
		// because the url now always contains "?", the later auth append always uses "&".
		returnUrl=returnUrl+(returnUrl.contains("?") ? "&" : "?")+"teacherType=tutor";

		String accountStr = MessageUrlRsaUtil.decryptStr(n);
		if (StrUtil.isBlank(accountStr)) {
			response.sendRedirect(returnUrl);
			return null;
		}

		String[] split = accountStr.split("_");
		if (split.length != 2) {
			log.error("系统错误,split={}", (Object) split);
			return "系统错误";
		}
		long l1 = System.currentTimeMillis() / 1000;
		long l2 = Long.parseLong(split[1]);
		long l3 = l1 > l2 ? l1 - l2 : l2 - l1;
		String day = SysCache.getParamByKey("MESSAGE_TIME");
		long times = 2592000L;
		if (StrUtil.isNotBlank(day) && NumberUtil.isNumber(day)) {
			int i = NumberUtil.parseInt(day);
			times = 86400L * i;
		}

		if (l3 > times && times > 0) {
			return "该消息已过期";
		}
		String account = split[0];
		TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfo(account);
		String token = tokenInfo.getToken();
		if (StrUtil.isNotBlank(token)) {
			//判断链接中是否带入参数
			returnUrl = returnUrl.contains("?") ? returnUrl + "&" : returnUrl + "?";
			response.sendRedirect(returnUrl + "auth=" + token);
		} else {
			response.sendRedirect(returnUrl);
		}
		return null;
	}

	@GetMapping("/toDeptUrl")
	@ApiLog("统一消息url 跳转地址")
	public String toDeptUrl(HttpServletRequest request, HttpServletResponse response) throws IOException {
		//得到客户端传来的参数
		String url = request.getParameter("url");
		String n = request.getParameter("n");
		String s = request.getParameter("s");

		String returnUrl = URLUtil.decode(url);

		if (StrUtil.hasBlank(url, n, s)) {
			log.error("url={}, n={}, s={}", url, n, s);
			return "参数缺失";
		}

		String s1 = MessageUrlRsaUtil.infoAbstract(url, n);
		if (!StrUtil.equals(s, s1)) {
			log.error(" s={}, s1={}", s, s1);
			return "此链接无效，参数已被篡改";
		}
		// Appends the same teacherType=tutor marker as the tutor handler, with the same effect on
		// the later separator.
		returnUrl=returnUrl+(returnUrl.contains("?") ? "&" : "?")+"teacherType=tutor";

		String accountStr = MessageUrlRsaUtil.decryptStr(n);
		if (StrUtil.isBlank(accountStr)) {
			response.sendRedirect(returnUrl);
			return null;
		}

		String[] split = accountStr.split("_");
		if (split.length != 2) {
			log.error("系统错误,split={}", (Object) split);
			return "系统错误";
		}
		long l1 = System.currentTimeMillis() / 1000;
		long l2 = Long.parseLong(split[1]);
		long l3 = l1 > l2 ? l1 - l2 : l2 - l1;
		String day = SysCache.getParamByKey("MESSAGE_TIME");
		long times = 2592000L;
		if (StrUtil.isNotBlank(day) && NumberUtil.isNumber(day)) {
			int i = NumberUtil.parseInt(day);
			times = 86400L * i;
		}

		if (l3 > times && times > 0) {
			return "该消息已过期";
		}
		String account = split[0];
		TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfo(account);
		String token = tokenInfo.getToken();
		if (StrUtil.isNotBlank(token)) {
			System.out.println("returnUrl--------------->"+returnUrl);
			//判断链接中是否带入参数
			returnUrl = returnUrl.contains("?") ? returnUrl + "&" : returnUrl + "?";
			response.sendRedirect(returnUrl + "auth=" + token);
		} else {
			response.sendRedirect(returnUrl);
		}
		return null;
	}
}
