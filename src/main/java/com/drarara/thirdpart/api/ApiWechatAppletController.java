/*
 * Exchanges a WeChat mini-program login code for a local token. It reads app_id and secret from
 * the "wechat_applet" third-party config and calls the code-to-session endpoint. It then looks up
 * the local account bound to the returned openid through IWxUserService. When such an account
 * exists, its TokenInfo token is issued. A successful reply always includes openId, and its "code"
 * is "true" only when a token was produced.
 */
package com.drarara.thirdpart.api;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.drarara.thirdpart.utils.ConfigNewUtils;
import com.drarara.thirdpart.utils.GetSysUserAcessToken;
import com.drarara.wechat.mp.service.IWxUserService;

import lombok.extern.slf4j.Slf4j;

import org.springblade.core.secure.TokenInfo;
import org.springblade.core.tool.api.R;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 微信小程序控制层
 *
 */
@RestController
@RequestMapping("/v1/openApi/wechat/applet")
@Slf4j
@RefreshScope
public class ApiWechatAppletController {

	@Autowired
	private IWxUserService wxUserService;

	/**
	 * 授权接口
	 * @param code
	 * @return
	 */
	@GetMapping("/author")
	public R author(@RequestParam("code") String code){
		if (StrUtil.isBlank(code)){
			return R.fail("请求失败，未获取到code值");
		}
		// A null config is reported as the mini-program config being missing or not enabled.
		JSONObject jsonObjectByCode = ConfigNewUtils.getJsonObjectByCode("wechat_applet");
		if (jsonObjectByCode == null){
			return R.fail("请检查第三方配置--微信小程序配置 是否开启");
		}
		String appId = jsonObjectByCode.getStr("app_id");
		String secret = jsonObjectByCode.getStr("secret");
		// Both app_id and secret must be non-blank before any request is made.
		if (StrUtil.hasBlank(appId,secret)){
			return R.fail("请检查第三方配置--微信小程序配置 是否正确");
		}

		// 微信小程序登录凭证校验接口
		String url = "https://api.weixin.qq.com/sns/jscode2session?appid=APP_ID&secret=SECRET&js_code=CODE&grant_type=authorization_code";
		// The placeholders are plain letters, so each replaceAll fills in its value where the
		// placeholder appears.
		String requestUrl = url.replaceAll("APP_ID", appId).replaceAll("SECRET", secret).replaceAll("CODE", code);

		String resultStr = HttpUtil.get(requestUrl);
		JSONObject jsonObject = JSONUtil.parseObj(resultStr);
		String errcode = jsonObject.getStr("errcode");
		// 返回数据含 session_key，只记录错误码
		log.info("微信小程序授权请求接口返回 errcode = {}",errcode);
		// A missing errcode or "0" counts as success. Any other code returns a failure with
		// errcode and errmsg.
		if (StrUtil.isNotBlank(errcode)){
			if (!"0".equals(errcode)){
				return R.fail("请求失败，错误信息(" + errcode + "):" + jsonObject.getStr("errmsg"));
			}
		}
		JSONObject result = JSONUtil.createObj();
		String openId = jsonObject.getStr("openid");
		// The account is looked up by the pair of appId and openid.
		String account = wxUserService.getAccount(appId, openId);
		if (StrUtil.isNotBlank(account)){
			TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfo(account);
			// A blank token is handled like a missing account: "code" is "false" and only openId
			// is returned.
			if (StrUtil.isNotBlank(tokenInfo.getToken())){
				result.put("code","true");
				result.put("openId",openId);
				result.put("token",tokenInfo.getToken());
			}else {
				result.put("code","false");
				result.put("openId",openId);
			}
		}else{
			result.put("code","false");
			result.put("openId",openId);
		}
		return R.data(result);
	}
}
