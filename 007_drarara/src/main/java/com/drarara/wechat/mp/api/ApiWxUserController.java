/*
 * Exposes REST endpoints that link a WeChat openId under an appId to a platform account, and that
 * remove such links. Binding first authenticates the account through the auth-token client. It
 * then checks existing WxUser rows, first by openId plus appId and then by account plus appId, to
 * decide whether to report a match, refuse, or insert a new row. The system parameter
 * is_temp_Login set to "1" lets a mismatched or already-bound login still receive its token.
 * Visitor creation makes a platform user with a random password, logs in with it at once, and
 * stores a WxUser row for it.
 */
package com.drarara.wechat.mp.api;

import cn.hutool.core.collection.CollUtil;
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.boot.ctrl.BladeController;
import org.springblade.core.log.annotation.ApiLog;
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
 * APP 用户绑定信息表 控制器
 *
 */
@RestController
@AllArgsConstructor
@RequestMapping("/v1/api/mp/wxUser")
@Api(value = "用户绑定信息表", tags = "app 用户绑定信息接口")
public class ApiWxUserController extends BladeController {
	private static final Logger log = LoggerFactory.getLogger(ApiWxUserController.class);

	private IWxUserService wechatUserService;
	private IAuthTokenClient iAuthTokenClient;
	private IUserClient userClient;

	/**
	 * 用户绑定
	 */
	@ApiOperationSupport(order = 1)
	@ApiOperation(value = "账号绑定", notes = "账号绑定")
	@ApiLog("微信公众号，账号绑定")
	@PostMapping("/bind")
	public R bindUser(String openId, String account, String password, String appId, String tenantId) {
		// tenantId is the only optional argument; any other blank value fails here, before the
		// login call.
		if (StrUtil.hasBlank(openId, account, password, appId)) {
			return R.fail("参数缺失！");
		}

		tenantId = StrUtil.isBlank(tenantId) ? "000000" : tenantId;
		String isTempLogin = SysCache.getParamByKey("is_temp_Login");

		// A null result is treated as bad credentials. Otherwise the account returned by the token
		// service, not the one in the request, is what gets stored and used in the account lookup.
		JSONObject res = iAuthTokenClient.login(tenantId, account, password, "password", "all", "account");

		if (res == null) {
			return R.fail("用户名或密码错误！");
		}
		String accessToken = res.getString("access_token");
		String accountByToken = res.getString("account");

		WxUser wxUser = new WxUser();
		wxUser.setAccount(accountByToken);
		wxUser.setOpenId(openId);
		wxUser.setAppId(appId);
		wxUser.setCreateTime(DateUtil.now());

		// The token is always returned on success. match is 1 when the binding belongs to this
		// account or was just created, and 0 when a mismatch was let through by is_temp_Login.
		Map<String, Object> map = new HashMap<>();
		map.put("token", accessToken);

		/**
		 * 1.数据库中是否存在该微信绑定账号
		 * 2.如果有:判断该微信绑定账号是否等于认证账号
		 *  1)等于:直接登录
		 *  2)不等于:提示已绑定别的账号
		 * 3.如果没有绑定:判断该认证后的账号是否被别人绑定
		 *  1)有被绑定:提示用户该账号被人绑定
		 *  2)没有被绑定:新增绑定账号数据
		 */

		List<WxUser> openIdList = this.wechatUserService.list(Wrappers.<WxUser>lambdaQuery().eq(WxUser::getOpenId, openId).eq(WxUser::getAppId, appId));
		if (CollUtil.isNotEmpty(openIdList)) {
			// If several rows share this openId and appId, only the first row's account is
			// compared.
			String account1 = openIdList.get(0).getAccount();
			if (StrUtil.equals(account, account1)) {
				map.put("match", 1);
			} else {
				map.put("match", 0);//不匹配
				// Any is_temp_Login value other than "1", including null, rejects the mismatch.
				// With "1", the response keeps the token and reports match 0.
				if (!StrUtil.equals(isTempLogin, "1")) {
					return R.fail("该微信已绑定账号" + account1 + "，不允许登录其他账号 ！");
				}
			}
		} else {
			List<WxUser> accountList = this.wechatUserService.list(Wrappers.<WxUser>lambdaQuery().eq(WxUser::getAccount, accountByToken).eq(WxUser::getAppId, appId));
					if (CollUtil.isNotEmpty(accountList)) {
						map.put("match", 0);
						if (!StrUtil.equals(isTempLogin, "1")) {
							return R.fail("该账号已被绑定，不允许登录！");
						}
					} else{
						// The insert is reached only when neither the openId nor the account is
						// already bound for this appId.
						boolean flag = this.wechatUserService.save(wxUser);
						if (!flag) {
							return R.fail("账户绑定失败！");
						}
						map.put("match", 1);
					}
		}
		return R.data(map);
	}

	/**
	 * 游客登录 绑定
	 */
	@ApiOperationSupport(order = 2)
	@ApiOperation(value = "游客登录 绑定", notes = "")
	@ApiLog("游客登录 绑定")
	@GetMapping("/createUser")
	public R createUser(String account, String appId) {
		User user = new User();
		user.setName("访客用户");
		user.setAccount(account);

		String roleId = SysCache.getRoleIdByAlias("visitor");

		log.info("roleId is " + roleId);
		// When no role is cached under the visitor alias, a fixed role id is used instead.
		user.setRoleId(roleId != null ? roleId : "1182463605480673281");
		// The random password exists only in this local variable so that the login call below can
		// authenticate the newly created user.
		String password = UUID.randomUUID().toString();
		user.setPassword(password);

		// Tenant and dept fall back to fixed values when the parameters are absent. The same
		// tenantId is used for both the creation and the login.
		String tenantId = ParamCache.getValue("VISITOR_TENANT_ID");
		tenantId = tenantId != null ? tenantId : "000000";
		user.setTenantId(tenantId);

		String deptId = ParamCache.getValue("VISITOR_DEPT_ID");
		deptId = deptId != null ? deptId : "1234733997469421570";
		user.setDeptId(deptId);

		log.info("createUser - user is {}", user.toString());
		R<User> ru = userClient.createUser(user);
		if (!ru.isSuccess()) {
			return R.fail("创建游客用户失败");
		}

		JSONObject res = iAuthTokenClient.login(tenantId, account,
			password, "password", "all", "account");


		if (res == null) {
			return R.fail("用户名或密码错误！");
		}
		String access_token = res.getString("access_token");
		String accountByToken = res.getString("account");

		WxUser wxUser = new WxUser();
		wxUser.setAccount(accountByToken);
		// The visitor row stores the account in both the openId and account columns.
		wxUser.setOpenId(accountByToken);
		wxUser.setAppId(appId);
		wxUser.setCreateTime(DateUtil.now());

		boolean flag = this.wechatUserService.save(wxUser);
		if (!flag) {
			return R.fail("账户绑定失败！");
		}

		JSONObject obj = new JSONObject();
		obj.put("token", access_token);
		return R.data(obj);
	}

	/**
	 * 微信解绑
	 */
	@ApiOperationSupport(order = 3)
	@ApiOperation(value = "微信解绑", notes = "传入token")
	@ApiLog("微信公众号，账号绑定，删除")
	@GetMapping("/unbind")
	public R unbind() {
		String account = SecureUtil.getUserAccount();
		// Hutool's Assert throws IllegalArgumentException when the token carries no account.
		Assert.notBlank(account, "用户身份获取失败");

		log.info("account is {}", account);

		// Deletes every binding of this account across all appIds.
		return R.status(this.wechatUserService.remove(Wrappers.<WxUser>lambdaQuery().eq(WxUser::getAccount, account)));
	}
	/**
	 * 微信公众号用户解绑
	 */
	@ApiOperationSupport(order = 3)
	@ApiOperation(value = "微信解绑", notes = "传入token和openId")
	@ApiLog("微信公众号，用户解绑")
	@PostMapping("/unbind")
	public R unbind(String openId) {
		String account = SecureUtil.getUserAccount();
		Assert.notBlank(account, "用户身份获取失败");

		log.info("account is {}", account);

		// The delete is limited to rows matching both the given openId and the caller's account.
		if (StrUtil.isBlank(openId)) {
			return R.fail("解绑失败，参数不能为空");
		}

		return R.status(this.wechatUserService.remove(Wrappers.<WxUser>lambdaQuery().eq(WxUser::getOpenId, openId).eq(WxUser::getAccount, account)));
	}

}
