/*
 * Issues signed identity tokens to third parties in two steps. getAccount encrypts
 * "account_seconds" with the configured RSA public key and returns it as URL-safe Base64. getToken
 * reverses this with the private key and rejects values more than 60 seconds from now. It then
 * looks the account up in POA through PoaUtils and builds an RS512 JWT from the user data, signed
 * with a separate private key. Both endpoints require a logged-in user.
 */
package com.drarara.thirdpart.api;

import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.asymmetric.KeyType;
import cn.hutool.crypto.asymmetric.RSA;
import cn.hutool.json.JSONObject;

import com.drarara.thirdpart.utils.PoaUtils;

import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.swagger.annotations.Api;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.secure.BladeUser;
import org.springblade.core.secure.TokenInfo;
import org.springblade.core.secure.utils.AuthUtil;
import org.springblade.core.tool.api.R;
import org.springblade.core.tool.utils.Base64Util;
import org.springblade.core.tool.utils.DateUtil;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.util.Base64Utils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * @ClassName ApiPoaController
 * @Description POA对接第三方应用统一登录 接口
 */
@RestController
@RefreshScope
@RequestMapping("/v1/openApi/poa")
@Api(value = "第三方获取x_id_token", tags = "第三方获取x_id_token  Api")
public class ApiPoaController {
	private static final Logger log = LoggerFactory.getLogger(ApiPoaController.class);

	@Value("${poa.client.id}")
	private String poaClientId;
	@Value("${poa.client.secret}")
	private String poaClientSecret;
	@Value("${poa.client.scopes}")
	private String poaClientScopes;
	@Value("${poa.server.url}")
	private String poaServerUrl;
	@Value("${rsa.privateKeyBase64}")
	private String rsaPrivateKeyBase64;
	@Value("${rsa.publicKeyBase64}")
	private String rsaPublicKeyBase64;
	/**
	 * This Base64 private key is used only to sign the JWT, apart from the rsa key pair that
	 * protects the account parameter.
	 */
	@Value("${v6.privateKeyBase64}")
	private String sign;

	//用户名加密
	@GetMapping("/getAccount")
	@ApiLog("用户名加密")
	public R getAccount(HttpServletRequest request){
		String account = request.getParameter("account");
		if(StrUtil.isBlank(account)){
			return R.fail("参数 account 不能为空");
		}
		BladeUser user = AuthUtil.getUser();
		if(user == null){
			return R.fail("无权限");
		}
		// Only the public key is loaded, so this instance can encrypt, and getToken needs the
		// matching private key to read the result.
		RSA rsa = new RSA(null,rsaPublicKeyBase64);
		// For example, account "u1" at second 1000 is encrypted as "u1_1000".
		String str = rsa.encryptBase64(account + "_" + System.currentTimeMillis()/1000, KeyType.PublicKey);
		// 对base64 转成url安全编码
		String s1 = Base64Utils.encodeToUrlSafeString(str.getBytes(StandardCharsets.UTF_8));
		log.info("str={}", str);
		log.info("s1={}", s1);
		return R.data(s1);
	}

	@GetMapping("/getToken")
	@ApiLog("获取第三方加密的account 请求poa 获取用户信息 转换成x-id-token 返回给用户")
	public R getXIdToken(HttpServletRequest request){
		if(AuthUtil.getUser() == null){
			return R.fail("无权限");
		}
		String accountBase64Url = request.getParameter("account");

		String accountBase64 = Base64Util.decodeUrlSafe(accountBase64Url);
		log.info("base64 url编码后的 account={}", accountBase64Url);
		log.info("base64 url编码前的accountBase64={}", accountBase64);
		if(StrUtil.isBlank(accountBase64)){
			return R.fail("参数不能为空");
		}
		RSA rsa = new RSA(rsaPrivateKeyBase64, null);
		String accountStr = rsa.decryptStr(accountBase64, KeyType.PrivateKey);
		if(StrUtil.isBlank(accountStr)){
			return R.fail("解析参数为空");
		}
		String[] split = accountStr.split("_");
		// Splitting on "_" must give exactly two parts, so an account name that contains an
		// underscore is rejected.
		if(split.length != 2){
			return R.fail("参数格式错误，请加上_当前时间秒数");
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
		// 超时时间为 1分钟
		long times = 60;
		// The window is at most 60 seconds in either direction. For example, a value sent at
		// second 1000 is accepted until second 1060.
		if (betweenSeconds > times) {
			return R.fail("参数失效，time超时");
		}
		String account = split[0];
		log.info("解析出 account={}", account);
		if(StrUtil.isBlank(account)){
			return R.fail("参数错误");
		}
		JSONObject jsonObject = PoaUtils.getUserByAccountName(account, poaServerUrl, poaClientId, poaClientSecret, poaClientScopes);
		if(jsonObject == null){
			return R.fail("未获取到该用户信息1，请检查poa 中是否有此用户");
		}
		String code = jsonObject.getStr("code");
		// POA reports success with code "0", and its data object supplies accountName as the JWT
		// subject.
		if(!"0".equals(code)){
			return R.fail("未获取到该用户信息2，请检查poa 中是否有此用户");
		}
		JSONObject data = jsonObject.getJSONObject("data");
		String sub = data.getStr("accountName");
		if(StrUtil.isBlank(sub)){
			return R.fail("未获取到该用户信息3，请检查poa 中是否有此用户");
		}
		Map<String, Object> dataMap = new HashMap<>();
		for (Map.Entry<String, Object> entry : data.entrySet()) {
			// Null values and the literal string "null" are dropped. Every other value is stored
			// as a string, so numbers and nested objects become text claims.
			if(entry.getValue() == null || "null".equals(entry.getValue())){
				// 跳过空值
				continue;
			}
			// 将jwt 中的所有值进行转string
			dataMap.put(entry.getKey(), entry.getValue() + "");
		}
		// jwt有效时长
		long current = System.currentTimeMillis();
		// The JWT expires one hour from now, matching the 3600-second expire set on the returned
		// TokenInfo.
		Date jwtExpireDate = new Date(current + 60L * 60 * 1000);
		JwtBuilder jwtBuilder = Jwts.builder()
				//添加头部
				.setHeaderParam("alg","RS512")
				// 之前组装的数据，claims 属于 jwt payload部分
				.setClaims(dataMap)
				// 设置jwt主题
				.setSubject(sub)
				// 设置jwt生成时间
				.setIssuedAt(DateUtil.now())
				// 设置jwt过期时间
				.setExpiration(jwtExpireDate);
		// The header declares RS512, and signWith uses the same algorithm with the private key
		// from the v6 property.
		RSA s6Rsa = new RSA(sign, null);
		jwtBuilder.signWith(SignatureAlgorithm.RS512, s6Rsa.getPrivateKey());
		String token = jwtBuilder.compact();
		log.info(" 返回的token 已生成, subject={}", sub);
		TokenInfo tokenInfo = new TokenInfo();
		tokenInfo.setToken(token);
		// 有效期
		tokenInfo.setExpire(3600);
		return R.data(tokenInfo);

	}

}
