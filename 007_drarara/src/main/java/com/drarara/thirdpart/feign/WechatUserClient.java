/*
 * Binds a WeChat openId to a platform account. The handler logs in through IAuthTokenClient with a
 * password grant, looks up a WxUser holding the returned account and the openId, saves a new one
 * only when none is found, and returns the access token in both cases.
 */
package com.drarara.thirdpart.feign;

import cn.hutool.core.collection.CollUtil;

import com.alibaba.fastjson.JSONObject;
import com.drarara.wechat.mp.entity.WxUser;
import com.drarara.wechat.mp.service.IWxUserService;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springblade.core.mp.support.Condition;
import org.springblade.core.tool.api.R;
import org.springblade.core.tool.utils.DateUtil;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.annotations.ApiIgnore;

/**
 *  客户端接口实现
 */
@ApiIgnore
@AllArgsConstructor
@RestController
@Slf4j
public class WechatUserClient implements IWechatUserClient {

	private IWxUserService wxUserService;
	private IAuthTokenClient iAuthTokenClient;

	@Override
	@PostMapping("/client/bind")
	public R bindUser(@RequestParam("openId") String openId, @RequestParam("account") String account,
					  @RequestParam("password") String password) {
		// Tenant "000000", grant type "password", scope "all" and type "account" are fixed; only
		// account and password come from the caller.
		JSONObject res = iAuthTokenClient.login("000000", account, password,"password","all","account");
		// Only a null reply counts as bad credentials; a reply without a token carries on with
		// null values.
		if (res == null) {
			return R.fail("用户名或密码错误！");
		}
		String accessToken = res.getString("access_token");
		// The binding uses the account returned by the auth service, not the one the caller sent.
		String accountByToken = res.getString("account");

		JSONObject obj = new JSONObject();
		obj.put("token", accessToken);

		WxUser weChatUser = new WxUser();
		weChatUser.setAccount(accountByToken);
		weChatUser.setOpenId(openId);
		// The query is built from weChatUser, which holds only account and openId at this point.
		List<WxUser> list = wxUserService.list(Condition.getQueryWrapper(weChatUser));
		// 判断是否要进行绑定账号
		if (CollUtil.isEmpty(list)) {

			// Set after the lookup, so the query built from the same object does not include it.
			weChatUser.setCreateTime(DateUtil.now());
			boolean save = wxUserService.save(weChatUser);
			if (!save) {
				return R.fail("账户绑定失败！");
			}
		}
		return R.data(obj);
	}

}
