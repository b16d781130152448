/*
 * Handles single sign-on from the card mini-program. It decrypts the "p" parameter with the secret
 * key from the "swCard" third-party configuration, reads the plaintext as URL-style parameters,
 * and issues a system access token for the student/employee number. It then redirects to the
 * configured URL with the service code and that token. Missing input or configuration throws an
 * exception before any redirect.
 */
package com.drarara.integrating.sso.shuweicard.controller;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;

import com.drarara.integrating.sso.shuweicard.utils.CardUtils;
import com.drarara.thirdpart.utils.ConfigNewUtils;
import com.drarara.thirdpart.utils.GetSysUserAcessToken;
import com.drarara.thirdpart.utils.UrlParamAndMapConversUtil;

import io.swagger.annotations.Api;

import lombok.extern.slf4j.Slf4j;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.tool.utils.StringUtil;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 树维一卡通小程序单点登陆
 */

@Slf4j
@Controller
@RefreshScope
@RequestMapping("/v1/openApi/shuweicard")
@Api(
	value = "树维一卡通小程序",
	tags = "树维一卡通小程序对接api"
)
public class CardController {

	@RequestMapping(value = "/login")
	@ApiLog(value = "树维一卡通小程序对接，登录接口")
	public void login(HttpServletRequest request, HttpServletResponse response) throws Exception {

		String encryptInfo = request.getParameter("p");

		// hasBlank with one argument also rejects null, so an absent "p" parameter fails here and
		// never reaches decryption.
		if (StrUtil.hasBlank(encryptInfo)) {
			throw new Exception("未获取到树维一卡通小程序加密信息，请联系管理员");
		}


		JSONObject jsonObjectByCode = ConfigNewUtils.getJsonObjectByCode("swCard");
		if (jsonObjectByCode == null) {
			throw new Exception("请检查第三方配置是否开启");
		}

		String secretKey = jsonObjectByCode.getStr("secret_key");
		String redirectUrl = jsonObjectByCode.getStr("redirect_url");
		String serviceCode = jsonObjectByCode.getStr("service_code");

		// All three keys are required: the secret key decrypts the input, and the other two build
		// the final redirect URL.
		if (StrUtil.hasBlank(secretKey, redirectUrl, serviceCode)) {
			throw new Exception("请检查第三方配置的参数配置是否正确");
		}


		log.info("树维提供的密钥:secretKey=******");

		String result = CardUtils.decodeValue(secretKey, encryptInfo);


		if (StringUtil.isEmpty(result)) {
			throw new Exception("解密失败，请联系管理员");
		}

		log.info("解密密文 = {}", result);

		// The decrypted text is parsed as a query string such as "custname=...&stuempno=...". Its
		// values are cast to String, so both keys must come back as text.
		Map<String, Object> map = UrlParamAndMapConversUtil.getUrlParams(result);


		String custname = (String) map.get("custname");
		String stuempno = (String) map.get("stuempno");

		if (StrUtil.hasBlank(custname)) {
			log.error("加密参数中缺少必要的参数:custname={}", custname);
			throw new Exception("加密参数中缺少必要的参数:custname");
		}

		if (StrUtil.hasBlank(stuempno)) {
			log.error("加密参数中缺少必要的参数:stuempno={}", stuempno);
			throw new Exception("加密参数中缺少必要的参数:stuempno");
		}


		log.info("姓名：custname={}", custname);
		log.info("学工号：stuempno={}", stuempno);


		String accessToken = "";

		// 获取完整的token信息
		accessToken = GetSysUserAcessToken.getTokenInfo(stuempno).getToken();

		// The real value is printed only when it is blank, so a non-empty token always appears
		// masked.
		log.info("打印参数accessToken={}", StrUtil.hasBlank(accessToken) ? accessToken : "******");

		String url = redirectUrl + "?service=" + serviceCode + "&auth=" + accessToken;

		// A blank token is only logged; the redirect still goes out with an empty auth value.
		if (StrUtil.hasBlank(accessToken)) {
			log.info(String.format("用户%s获取授权码accessToken失败，跳转登录页", stuempno));
		}

		log.info("转发的Url=========" + StrUtil.replace(url, accessToken, "***"));

		response.sendRedirect(url);


	}


}
