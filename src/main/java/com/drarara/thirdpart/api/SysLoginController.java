/*
 * Exposes HTTP endpoints under /v1/openApi/sys that turn a credential or an incoming token into a
 * platform result, each wrapped in R. sysLogin passes a username and password to the auth client.
 * getDataByToken and getToken read the X-Id-Token header, take the JWT subject through
 * JwtTokenUtils and look up the matching user through GetSysUserAcessToken. getTokenByAuth instead
 * uses the account already bound to the request by AuthUtil and forwards the raw Authorization
 * header.
 */
package com.drarara.thirdpart.api;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;
import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.drarara.newstudent.fegin.IInfoClient;
import com.drarara.newstudent.fegin.IProceduresClient;
import com.drarara.thirdpart.feign.IAuthTokenClient;
import com.drarara.thirdpart.utils.GetSysUserAcessToken;
import com.drarara.thirdpart.utils.JwtTokenUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.secure.TokenInfo;
import org.springblade.core.secure.utils.AuthUtil;
import org.springblade.core.tool.api.R;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 生成Token
 */

@RestController
@AllArgsConstructor
@RequestMapping(value = "/v1/openApi/sys")
@Api(value = "系统登录", tags = "系统登录API")
@Slf4j
public class SysLoginController {

	private IAuthTokenClient iAuthTokenClient;
	private IProceduresClient proceduresClient;
	private IInfoClient iInfoClient;


	@GetMapping("/login")
	@ApiLog("系统登陆")
	@ApiOperationSupport(order = 1)
	@ApiOperation(value = "系统登录", notes = "系统登录")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "username", value = "账号", paramType = "query", dataType = "string", required = true),
		@ApiImplicitParam(name = "password", value = "密码", paramType = "query", dataType = "string", required = true)
	})
	public R sysLogin(String username,String password) {
		// Grant type "password", scope "all" and type "account" are fixed here, as is the first
		// argument, so only the two query values vary per call.
		JSONObject res = iAuthTokenClient.login("000000",username,password,"password","all","account");

		// A null reply gets a generic failure; a reply whose errorMsg field is non-blank returns
		// that text as the failure message; any other reply is returned whole as data.
		if (res==null) {
			return R.fail("登录失败");
		}else {
			if (StrUtil.isNotBlank(res.getString("errorMsg"))) {
				return R.fail(res.getString("errorMsg"));
			}
		}

		return R.data(res);
	}


	@ApiLog("超级app 调用")
	@GetMapping("/getDataByToken")
	public R getDataByToken(HttpServletRequest request, @RequestParam String type) {
		String token = request.getHeader("X-Id-Token");
		// A missing or blank header fails before any parsing is done.
		if (StrUtil.isBlank(token)) {
			return R.fail("获取token失败！");
		}
		String tokenSubject = JwtTokenUtils.getTokenSubject(token);
		// A blank subject skips the lookup and falls through to the final "parse failed" result.
		if (StrUtil.isNotBlank(tokenSubject)) {
			JSONObject jsonObject = GetSysUserAcessToken.getLoginTokenInfo(tokenSubject);
			// Appending "" turns an absent user_id into the text "null", which is why the next
			// check tests for both blank and "null".
			String userId = jsonObject.get("user_id") + "";
			if (StrUtil.isBlank(userId) || StrUtil.equals("null", userId)) {
				return R.fail("获取用户token失败,请检查本系统中是否存在此用户！");
			}
			R r;
			// The required type parameter picks the downstream client; any other value returns a
			// failure rather than an exception.
			switch (type) {
				case "getRegistrationProgress":
					// Long.valueOf requires a numeric user_id; a non-numeric value throws
					// NumberFormatException.
					r = proceduresClient.getRegistrationProgress(Long.valueOf(userId));
					break;
				case "getSiasDetailById":
					r = iInfoClient.getSiasDetailById(userId);
					break;
				default:
					r = R.fail("暂无匹配类型");
					break;

			}

			return r;
		}
		return R.fail("解析token失败！");
	}

	/**
	 * 用户单点登录后，从CAS获取到token，再来获取平台上的用户token
	 */
	@GetMapping(value = "/getToken")
	@ApiLog("token置换")
	public R<TokenInfo> getToken(HttpServletRequest request) {
		String token = request.getHeader("X-Id-Token");
		if(StrUtil.isBlank(token)) return R.fail("获取token失败！");
		String username = JwtTokenUtils.getTokenSubject(token);
		if(StrUtil.isNotBlank(username))
		{
			TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfo(username);
			// A blank token in the returned TokenInfo is taken to mean the user does not exist in
			// this system.
			if (StrUtil.isNotBlank(tokenInfo.getToken())){
				return R.data(tokenInfo);
			}else {
				return R.fail("获取用户token失败,请检查本系统中是否存在此用户!");
			}
		}
		else
		{
			return R.fail("解析token失败");
		}
	}


	/**
	 * 用户单点登录后，从CAS获取到token，再来获取平台上的用户token
	 */
	@GetMapping(value = "/getTokenByAuth")
	@ApiLog("token置换")
	public R getTokenByAuth(@RequestHeader("Authorization")String authorization) {
		// The account comes from the request's platform authentication, not from the authorization
		// parameter, which is only passed on to the lookup unchanged.
		String username = AuthUtil.getUserAccount();
		if(StrUtil.isBlank(username))
		{
			return R.fail("解析token失败");
		}
		else
		{
			JSONObject tokenInfo = GetSysUserAcessToken.getCasLoginTokenInfoWithClient(username,authorization);
			return R.data(tokenInfo);
		}
	}

}
