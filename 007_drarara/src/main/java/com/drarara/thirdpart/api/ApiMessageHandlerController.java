/*
 * Checks a signed message link and redirects to its target, attaching an auth token for the
 * encoded account when one is issued. The url, n and s parameters must all be present, and s must
 * equal MessageUrlRsaUtil.infoAbstract(url, n). After that check, n is decrypted to
 * "account_seconds". The seconds value is then compared with the current time using the
 * MESSAGE_TIME limit in days. Finally, the account is exchanged for a token through
 * GetSysUserAcessToken.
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
 * @ClassName ApiMessageHandlerController
 * @Description 消息发送带回调地址时，处理
 */
@RestController
@RequestMapping("/v1/openApi/message")
@Api(value = "消息url处理类", tags = "第三方 消息url处理类 Api")
public class ApiMessageHandlerController {

	private static final Logger log = LoggerFactory.getLogger(ApiMessageHandlerController.class);


	@GetMapping("/toUrl")
	@ApiLog("统一消息url 跳转地址")
	public String toUrl(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String url = request.getParameter("url");
		String n = request.getParameter("n");
		String s = request.getParameter("s");
		// url 解码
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
		// 解析account
		String accountStr = MessageUrlRsaUtil.decryptStr(n);
		// An empty decrypted account still redirects to the target, only without a token.
		if (StrUtil.isBlank(accountStr)) {
			response.sendRedirect(returnUrl);
			return null;
		}
		String[] split = accountStr.split("_");
		if(split.length != 2){
			log.error("系统错误,split={}", (Object) split);
			return "系统错误";
		}
		// 判断是否过期
		long nowSeconds = System.currentTimeMillis() / 1000;
		long sentSeconds = Long.parseLong(split[1]);
		long betweenSeconds;
		if (nowSeconds > sentSeconds) {
			betweenSeconds = nowSeconds - sentSeconds;
		} else {
			betweenSeconds = sentSeconds - nowSeconds;
		}
		String day = SysCache.getParamByKey("MESSAGE_TIME");
		// 默认超时时间为 30天
		long times = 86400L * 30;
		// A blank or non-numeric MESSAGE_TIME keeps the 30-day default. For example, "7" gives
		// 604800 seconds, and "0" gives 0, which turns the expiry check off.
		if(StrUtil.isNotBlank(day) && NumberUtil.isNumber(day)){
			int days = NumberUtil.parseInt(day);
			// 获取消息超时推送时间 0 为不超时
			times = 86400L * days;
		}
		if (betweenSeconds > times && times > 0) {
			return "该消息已过期";
		}
		String account = split[0];

		// 获取token 信息
		TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfo(account);
		// 拼接url 跳转
		String token = tokenInfo.getToken();
		if(StrUtil.isNotBlank(token)){
			// auth is joined with & when the target already has a query string, and with ?
			// otherwise. For example, a target ending in ?id=1 becomes ?id=1&auth= followed by the
			// token.
			returnUrl = returnUrl.contains("?") ? returnUrl + "&" : returnUrl + "?";
			response.sendRedirect(returnUrl + "auth=" + token);
		}else{
			response.sendRedirect(returnUrl);
		}
		// Null is returned because the redirect has already written the response.
		return null;
	}
}
