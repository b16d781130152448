/*
 * REST endpoints that bind a WeChat identity to a platform account. bind passes everything to the
 * binding service; createUser creates a visitor account through the user client, logs it in
 * through the auth client and stores a binding row; unbind deletes a binding that belongs to the
 * caller's own account.
 */
package com.drarara.wechat.mp.api;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.drarara.thirdpart.feign.IAuthTokenClient;
import com.drarara.wechat.mp.entity.WxUser;
import com.drarara.wechat.mp.service.IWxUserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Map;
import java.util.UUID;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.boot.ctrl.BladeController;
import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.secure.annotation.PreAuth;
import org.springblade.core.secure.utils.SecureUtil;
import org.springblade.core.tool.api.R;
import org.springblade.core.tool.utils.DateUtil;
import org.springblade.system.cache.ParamCache;
import org.springblade.system.cache.SysCache;
import org.springblade.system.user.entity.User;
import org.springblade.system.user.feign.IUserClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 用户绑定信息表 控制器
 *
 */
@RestController
@AllArgsConstructor
@RequestMapping("/v1/api/mp/wxUser")
@PreAuth("permissionAll()")
@Api(value = "用户绑定信息表", tags = "app 用户绑定信息接口")
public class ApiWxUserController extends BladeController {
	private static final Logger log = LoggerFactory.getLogger(ApiWxUserController.class);

	/**
	 * The three dependencies arrive through the constructor that Lombok generates.
	 */
	private IWxUserService wechatUserService;

	private IAuthTokenClient iAuthTokenClient;

	private IUserClient userClient;

	/**
	 * 登录绑定账号，绑定openId 与 账号
	 *
	 */
	@ApiLog ("微信公众号，账号绑定")
	@PostMapping("/bind")
	@ApiOperationSupport(order = 1)
	@ApiOperation(value = "账号绑定", notes = "账号绑定")
	public R<Map<String, Object>> bindUser(String openId, String account, String password, String appId, String tenantId,String service) {
		return wechatUserService.bindUser( openId,  account,  password, appId, tenantId,service);
	}

	/**
	 * 游客登录，绑定openId 与 token
	 *
	 */
	@ApiLog ("游客登录 绑定")
	@GetMapping("/createUser")
	@ApiOperationSupport(order = 2)
	@ApiOperation(value = "游客登录 绑定", notes = "")
	public R createUser(String account, String appId) {
		// 创建游客用户
		User user = new User();
		user.setName("访客用户");
		user.setAccount(account);
		// The role comes from the "visitor" alias, and a fixed id is used when the alias is
		// unknown.
		String roleId = SysCache.getRoleIdByAlias("visitor");
		log.info("roleId is " + roleId);
		user.setRoleId(roleId == null ? "1182463605480673281":roleId);	// 给定默认
		// The random password is used only for the login below and is never returned, so the
		// visitor holds only the issued token.
		String password = UUID.randomUUID().toString();
		user.setPassword(password);
		// Tenant and department come from system params, each with a fixed fallback.
		String tenantId = ParamCache.getValue("VISITOR_TENANT_ID");
		tenantId = tenantId == null ? "000000" : tenantId;
		user.setTenantId(tenantId);
		String deptId = ParamCache.getValue("VISITOR_DEPT_ID");
		deptId = deptId == null ? "1234733997469421570":deptId;
		user.setDeptId(deptId);
		log.info("createUser - user account is {}", user.getAccount());
		R<User> ru = userClient.createUser(user);
		// If account creation fails, nothing is logged in or bound.
		if(!ru.isSuccess()){
			return R.fail("创建游客用户失败");
		}
		// 登录，获取token值
		JSONObject res = iAuthTokenClient.login( tenantId,account, password, "password", "all", "account");
		if (res == null){
			return R.fail("登录失败");
		}
		// A non-blank errorMsg means the login was refused; the message is passed on to the
		// caller.
		if (StrUtil.isNotBlank(res.getString("errorMsg"))){
			return R.fail(res.getString("errorMsg"));
		}
		//获取access_token
		String access_token = res.getString("access_token");
		String accountByToken = res.getString("account");
		String userId = res.getString("user_id");
		//绑定openId 与 token
		WxUser wxUser = new WxUser();
		wxUser.setAccount(accountByToken);
		// The account from the login response fills both the account and the openId.
		wxUser.setOpenId(accountByToken);
		wxUser.setAppId(appId);
		// user_id arrives as text and is parsed into the Long id.
		wxUser.setUserId(Long.valueOf(userId));
		wxUser.setCreateTime(DateUtil.now());
		boolean flag = wechatUserService.save(wxUser);
		if (!flag){
			return R.fail("账户绑定失败！");
		}
		JSONObject obj = new JSONObject();
		obj.put("token",access_token);
		// Only the token is returned.
		return R.data(obj);
	}

	/**
	 * 微信公众号用户解绑
	 * 传入 token 与 openId
	 *
	 */
	@ApiLog ("微信公众号，用户解绑")
	@PostMapping("/unbind")
	@ApiOperationSupport(order = 3)
	@ApiOperation(value = "微信解绑", notes = "传入token和openId")
	public R unbind(String openId) {
		String account = SecureUtil.getUserAccount();
		// The account comes from the caller's token; a blank account makes the assertion throw.
		Assert.notBlank(account, "用户身份获取失败");
		log.info("account is {}", account);
		if (StrUtil.isBlank(openId) ) {
			return R.fail("解绑失败，参数不能为空");
		}
		// Matching on both openId and the caller's account limits removal to the caller's own
		// binding; the status is false when no row matched.
		return R.status(wechatUserService.remove(Wrappers.<WxUser>lambdaQuery().eq(WxUser::getOpenId,openId).eq(WxUser::getAccount,account)));
	}

}
