/*
 * Handles sign-on from the card mini program. Each login endpoint reads an encrypted request
 * parameter and decrypts it with a key from a named third-party configuration entry. It then
 * extracts custname and stuempno, obtains an access token for stuempno, and redirects the browser
 * to the configured URL with service and auth query parameters. The first three endpoints run one
 * flow that differs only in the configuration code read. loginFour takes a different parameter,
 * decrypts through SM4Util.decryptEcb and reads JSON instead of query-string text. Nothing is
 * shared between requests except the static logger.
 */
package com.drarara.integrating.sso.shuweicard.controller;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.drarara.integrating.sso.shuweicard.utils.CardUtils;
import com.drarara.integrating.sso.shuweicard.utils.SM4Util;
import com.drarara.thirdpart.utils.ConfigNewUtils;
import com.drarara.thirdpart.utils.GetSysUserAcessToken;
import com.drarara.thirdpart.utils.UrlParamAndMapConversUtil;

import io.swagger.annotations.Api;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.tool.utils.StringUtil;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Configuration is fetched through ConfigNewUtils inside each request rather than held in fields,
 * so every call looks up its key, redirect URL and service code again.
 */
@Controller
@RequestMapping(value = "/v1/openApi/shuweicard")
@RefreshScope
@Api(value = "树维一卡通小程序", tags = "树维一卡通小程序对接api")
public class CardController {
	private static final Logger log = LoggerFactory.getLogger(CardController.class);

	/**
	 * Endpoint for the swCard entry. The key must be loaded before p can be decrypted, and
	 * stuempno must pass its check before a token is requested for it. Any missing input throws an
	 * Exception instead of redirecting.
	 */
	@RequestMapping("/login")
	@ApiLog("树维一卡通小程序对接，登录接口")
	public void login(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// 封装的p加密数据
		String encryptInfo = request.getParameter("p");
		// hasBlank treats null, empty and whitespace-only as blank, so an absent p stops the
		// request before any configuration lookup.
		if(StrUtil.hasBlank(encryptInfo)) throw new Exception("未获取到树维一卡通小程序加密信息，请联系管理员");
		// 从第三方配置中获取信息
		JSONObject jsonObjectByCode = ConfigNewUtils.getJsonObjectByCode("swCard");
		if(jsonObjectByCode == null) throw new Exception("请检查第三方配置是否开启");
		//密钥
		String secretKey = jsonObjectByCode.getStr("secret_key");
		//回跳的Url
		String redirectUrl = jsonObjectByCode.getStr("redirect_url");
		//服务编码
		String serviceCode = jsonObjectByCode.getStr("service_code");
		// One blank value is enough to fail. The key drives decryption and the other two build the
		// redirect.
		if(StrUtil.hasBlank(secretKey, redirectUrl, serviceCode)) throw new Exception("请检查第三方配置的参数配置是否正确");
		log.info("树维提供的密钥:secretKey={}", "******");
		//解密
		String result = CardUtils.decodeValue(secretKey, encryptInfo);
		if (StringUtil.isEmpty(result)) {
			throw new Exception("解密失败，请联系管理员");
		}
		log.info("解密密文 = {}", result);
		//解析后的参数
		Map<String, Object> map = UrlParamAndMapConversUtil.getUrlParams(result);
		//姓名
		String custname = (String)map.get("custname");
		//学号
		String stuempno = (String)map.get("stuempno");
		// A key absent from the parsed map leaves its variable null, which hasBlank also rejects.
		// custname is only checked and logged; stuempno alone selects whose token is issued.
		if(StrUtil.hasBlank(custname)) {
			log.error("加密参数中缺少必要的参数:custname={}", custname);
			throw new Exception("加密参数中缺少必要的参数:custname");
		}
		if(StrUtil.hasBlank(stuempno)) {
			log.error("加密参数中缺少必要的参数:stuempno={}", stuempno);
			throw new Exception("加密参数中缺少必要的参数:stuempno");
		}
		log.info("姓名：custname={}", custname);
		log.info("学工号：stuempno={}", stuempno);
		String accessToken = "";
		//生成token
		accessToken = GetSysUserAcessToken.getTokenInfo(stuempno).getToken();
		log.info("打印参数accessToken={}", StrUtil.hasBlank(accessToken) ? accessToken : "******");
		//拼接Url
		String param = redirectUrl.contains("?")?"&":"?";
		// Values are inserted unchanged. With redirectUrl /app the separator is ?, giving
		// /app?service=S&auth=T. With /app?x=1 it becomes /app?x=1&service=S&auth=T.
		String url = StrUtil.format(
				"{}{}service={}&auth={}",
				redirectUrl,param, serviceCode,accessToken);
		// A blank token does not stop the flow. The redirect below still goes out, and this log
		// line is the only record of the failure.
		if(StrUtil.hasBlank(accessToken)) {
			log.info(String.format("用户%s获取授权码accessToken失败，跳转登录页", stuempno));
		}
		//回跳Url
		log.info("转发的Url=========" + StrUtil.format("{}{}service={}&auth={}", redirectUrl, param, serviceCode, "******"));
		response.sendRedirect(url);
	}

	/**
	 * Same flow as login, configured by the swCardTwo entry. None of the login methods calls
	 * another, so a change to the shared steps must be repeated in each.
	 */
	@RequestMapping("/loginTwo")
	@ApiLog("树维一卡通小程序对接，登录接口")
	public void loginTwo(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// 封装的p加密数据
		String encryptInfo = request.getParameter("p");
		if(StrUtil.hasBlank(encryptInfo)) throw new Exception("未获取到树维一卡通小程序加密信息，请联系管理员");
		// 从第三方配置中获取信息
		JSONObject jsonObjectByCode = ConfigNewUtils.getJsonObjectByCode("swCardTwo");
		if(jsonObjectByCode == null) throw new Exception("请检查第三方配置是否开启");
		//密钥
		String secretKey = jsonObjectByCode.getStr("secret_key");
		//回跳的Url
		String redirectUrl = jsonObjectByCode.getStr("redirect_url");
		//服务编码
		String serviceCode = jsonObjectByCode.getStr("service_code");
		if(StrUtil.hasBlank(secretKey, redirectUrl, serviceCode)) throw new Exception("请检查第三方配置的参数配置是否正确");
		log.info("树维提供的密钥:secretKey={}", "******");
		//解密
		String result = CardUtils.decodeValue(secretKey, encryptInfo);
		if (StringUtil.isEmpty(result)) {
			throw new Exception("解密失败，请联系管理员");
		}
		log.info("解密密文 = {}", result);
		//解析后的参数
		Map<String, Object> map = UrlParamAndMapConversUtil.getUrlParams(result);
		//姓名
		String custname = (String)map.get("custname");
		//学号
		String stuempno = (String)map.get("stuempno");
		if(StrUtil.hasBlank(custname)) {
			log.error("加密参数中缺少必要的参数:custname={}", custname);
			throw new Exception("加密参数中缺少必要的参数:custname");
		}
		if(StrUtil.hasBlank(stuempno)) {
			log.error("加密参数中缺少必要的参数:stuempno={}", stuempno);
			throw new Exception("加密参数中缺少必要的参数:stuempno");
		}
		log.info("姓名：custname={}", custname);
		log.info("学工号：stuempno={}", stuempno);
		String accessToken = "";
		//生成token
		accessToken = GetSysUserAcessToken.getTokenInfo(stuempno).getToken();
		log.info("打印参数accessToken={}", StrUtil.hasBlank(accessToken) ? accessToken : "******");
		//拼接Url
		String param = redirectUrl.contains("?")?"&":"?";
		String url = StrUtil.format(
				"{}{}service={}&auth={}",
				redirectUrl,param, serviceCode,accessToken);
		if(StrUtil.hasBlank(accessToken)) {
			log.info(String.format("用户%s获取授权码accessToken失败，跳转登录页", stuempno));
		}
		//回跳Url
		log.info("转发的Url=========" + StrUtil.format("{}{}service={}&auth={}", redirectUrl, param, serviceCode, "******"));
		response.sendRedirect(url);
	}

	/**
	 * Same flow as login, configured by the swCardThree entry, which loginFour also reads.
	 */
	@RequestMapping("/loginThree")
	@ApiLog("树维一卡通小程序对接，登录接口")
	public void loginThree(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// 封装的p加密数据
		String encryptInfo = request.getParameter("p");
		if(StrUtil.hasBlank(encryptInfo)) throw new Exception("未获取到树维一卡通小程序加密信息，请联系管理员");
		// 从第三方配置中获取信息
		JSONObject jsonObjectByCode = ConfigNewUtils.getJsonObjectByCode("swCardThree");
		if(jsonObjectByCode == null) throw new Exception("请检查第三方配置是否开启");
		//密钥
		String secretKey = jsonObjectByCode.getStr("secret_key");
		//回跳的Url
		String redirectUrl = jsonObjectByCode.getStr("redirect_url");
		//服务编码
		String serviceCode = jsonObjectByCode.getStr("service_code");
		if(StrUtil.hasBlank(secretKey, redirectUrl, serviceCode)) throw new Exception("请检查第三方配置的参数配置是否正确");
		log.info("树维提供的密钥:secretKey={}", "******");
		//解密
		String result = CardUtils.decodeValue(secretKey, encryptInfo);
		if (StringUtil.isEmpty(result)) {
			throw new Exception("解密失败，请联系管理员");
		}
		log.info("解密密文 = {}", result);
		//解析后的参数
		Map<String, Object> map = UrlParamAndMapConversUtil.getUrlParams(result);
		//姓名
		String custname = (String)map.get("custname");
		//学号
		String stuempno = (String)map.get("stuempno");
		if(StrUtil.hasBlank(custname)) {
			log.error("加密参数中缺少必要的参数:custname={}", custname);
			throw new Exception("加密参数中缺少必要的参数:custname");
		}
		if(StrUtil.hasBlank(stuempno)) {
			log.error("加密参数中缺少必要的参数:stuempno={}", stuempno);
			throw new Exception("加密参数中缺少必要的参数:stuempno");
		}
		log.info("姓名：custname={}", custname);
		log.info("学工号：stuempno={}", stuempno);
		String accessToken = "";
		//生成token
		accessToken = GetSysUserAcessToken.getTokenInfo(stuempno).getToken();
		log.info("打印参数accessToken={}", StrUtil.hasBlank(accessToken) ? accessToken : "******");
		//拼接Url
		String param = redirectUrl.contains("?")?"&":"?";
		String url = StrUtil.format(
				"{}{}service={}&auth={}",
				redirectUrl,param, serviceCode,accessToken);
		if(StrUtil.hasBlank(accessToken)) {
			log.info(String.format("用户%s获取授权码accessToken失败，跳转登录页", stuempno));
		}
		//回跳Url
		log.info("转发的Url=========" + StrUtil.format("{}{}service={}&auth={}", redirectUrl, param, serviceCode, "******"));
		response.sendRedirect(url);
	}

	/**
	 * Standalone check of the decryptEcb path used by loginFour. It restores '+' characters,
	 * decrypts a fixed ciphertext, parses the plaintext as JSON and prints both fields. It is not
	 * mapped to any URL.
	 */
	public static void main(String[] args) throws Exception {
		String encryptInfo = "LxfDBJwJN3V6TUqhIHYX1Im2XASoizcCd4LOlsWpo ptgNQX7mYvLb7jtNBFlBC2y23k2gdcZI5Xm6cuq9ekuiEL 5WtUe7rDS0xP6yNKoY=";
		String secretKey = "YOUR_SECRET_KEY";

		encryptInfo = encryptInfo.replaceAll(" ", "+");
		String result = SM4Util.decryptEcb(secretKey, encryptInfo);
		System.out.println("result---------------"+result);
		JSONObject resultJson = JSONUtil.parseObj(result);
		String stuempno = resultJson.getStr("stuempno");
		String custname = resultJson.getStr("custname");
		System.out.println("stuempno---------------"+stuempno);
		System.out.println("custname---------------"+custname);
	}

	/**
	 * Takes encodeParam instead of p and reads the key, redirect URL and service code from
	 * swCardThree, the same entry as loginThree. It decrypts with SM4Util.decryptEcb and parses
	 * JSON rather than query-string text. The token and redirect steps match login.
	 */
	@RequestMapping("/loginFour")
	@ApiLog("树维一卡通小程序对接，登录接口")
	public void loginFour(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// 封装的加密数据
		String encryptInfo = request.getParameter("encodeParam");
		if(StrUtil.hasBlank(encryptInfo)) throw new Exception("未获取到树维一卡通小程序加密信息，请联系管理员");
		log.info("树维提供的密文:encryptInfo={}", encryptInfo);
		// Form decoding turns an unencoded '+' in a query value into a space, so each space is
		// turned back into '+' before decryption. The log line above runs first and shows the text
		// as it was received.
		encryptInfo = encryptInfo.replaceAll(" ", "+");
		// 从第三方配置中获取信息
		JSONObject jsonObjectByCode = ConfigNewUtils.getJsonObjectByCode("swCardThree");
		if(jsonObjectByCode == null) throw new Exception("请检查第三方配置是否开启");
		//密钥
		String secretKey = jsonObjectByCode.getStr("secret_key");
		//回跳的Url
		String redirectUrl = jsonObjectByCode.getStr("redirect_url");
		//服务编码
		String serviceCode = jsonObjectByCode.getStr("service_code");
		if(StrUtil.hasBlank(secretKey, redirectUrl, serviceCode)) throw new Exception("请检查第三方配置的参数配置是否正确");
		log.info("树维提供的密钥:secretKey={}", "******");
		//解密
		String result = SM4Util.decryptEcb(secretKey, encryptInfo);
		if (StringUtil.isEmpty(result)) {
			throw new Exception("解密失败，请联系管理员");
		}
		log.info("解密密文 = {}", result);
		JSONObject resultJson = JSONUtil.parseObj(result);
		//学号、姓名
		String stuempno = resultJson.getStr("stuempno");
		String custname = resultJson.getStr("custname");
		// getStr returns null for a missing key, which hasBlank rejects, so either field absent
		// from the JSON ends the request here.
		if(StrUtil.hasBlank(custname)) {
			log.error("加密参数中缺少必要的参数:custname={}", custname);
			throw new Exception("加密参数中缺少必要的参数:custname");
		}
		if(StrUtil.hasBlank(stuempno)) {
			log.error("加密参数中缺少必要的参数:stuempno={}", stuempno);
			throw new Exception("加密参数中缺少必要的参数:stuempno");
		}
		log.info("姓名：custname={}", custname);
		log.info("学工号：stuempno={}", stuempno);
		String accessToken = "";
		//生成token
		accessToken = GetSysUserAcessToken.getTokenInfo(stuempno).getToken();
		log.info("打印参数accessToken={}", StrUtil.hasBlank(accessToken) ? accessToken : "******");
		//拼接Url
		String param = redirectUrl.contains("?")?"&":"?";
		String url = StrUtil.format(
				"{}{}service={}&auth={}",
				redirectUrl,param, serviceCode,accessToken);
		if(StrUtil.hasBlank(accessToken)) {
			log.info(String.format("用户%s获取授权码accessToken失败，跳转登录页", stuempno));
		}
		//回跳Url
		log.info("转发的Url=========" + StrUtil.format("{}{}service={}&auth={}", redirectUrl, param, serviceCode, "******"));
		response.sendRedirect(url);
	}
}
