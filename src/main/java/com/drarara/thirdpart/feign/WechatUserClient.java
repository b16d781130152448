/*
 * HTTP endpoints for binding and unbinding Wx user records. bind passes every request parameter
 * directly to IWxUserService.bindUser. unbind builds a removal query from whichever identifiers
 * are supplied and returns the service's remove result.
 */
package com.drarara.thirdpart.feign;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.drarara.wechat.mp.entity.WxUser;
import com.drarara.wechat.mp.service.IWxUserService;

import java.util.Map;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.tool.api.R;
import org.springblade.core.tool.utils.Func;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.annotations.ApiIgnore;

@AllArgsConstructor
@ApiIgnore
@RestController
public class WechatUserClient implements IWechatUserClient {

	private static final Logger log = LoggerFactory.getLogger(WechatUserClient.class);

	/**
	 * Injected through the Lombok-generated all-args constructor.
	 */
	private IWxUserService wxUserService;
	@Override
	@PostMapping("/client/bind")
	public  R<Map<String, Object>> bindUser(@RequestParam("openId") String openId,
											@RequestParam("account")String account,
											@RequestParam("password")String password,
											@RequestParam("appId")String appId,
											@RequestParam("tenantId")String tenantId,
											@RequestParam("service")String service) {
		return wxUserService.bindUser(openId,account,password,appId,tenantId,service);
	}

	@Override
	@PostMapping("/client/unbind")
	public  R unbind(@RequestParam("openId")String openId, @RequestParam("userId") Long userId) {
		// A condition is added only for a non-blank openId and for a non-null userId; when both
		// are given, a row must match both, because eq calls on one wrapper are joined with AND.
		LambdaQueryWrapper<WxUser> wxUserLambdaQueryWrapper = Wrappers.lambdaQuery();
		if(StrUtil.isNotBlank(openId)) {
			wxUserLambdaQueryWrapper.eq(WxUser::getOpenId, openId);
		}
		if(Func.notNull(userId)){
			wxUserLambdaQueryWrapper.eq(WxUser::getUserId,userId);
		}

		// The data is the boolean from remove, which is true when at least one row was deleted.
		return R.data(wxUserService.remove(wxUserLambdaQueryWrapper));
	}
}
