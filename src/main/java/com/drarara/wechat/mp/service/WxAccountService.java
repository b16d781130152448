package com.drarara.wechat.mp.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.drarara.wechat.mp.entity.WxAccount;

import org.springblade.core.tool.api.R;

/**
 * 微信公众号账户 服务类
 */
public interface WxAccountService extends IService<WxAccount> {

	/**
	 * 按 appId 取公众号账户
	 *
	 * @param appId 公众号appId
	 * @return 账户，没有时返回 null
	 */
	WxAccount getWxAccountByAppId(String appId);

	/**
	 * 生成公众号的永久二维码，地址存入账户的 qrUrl
	 *
	 * @param appId 公众号appId
	 * @return 二维码图片地址
	 */
	R generateQr(String appId);

	/**
	 * 用户增减与累计用户数据统计
	 *
	 * @param appId    公众号appId
	 * @param interval 统计的天数（截至昨天），1 至 7，默认 7
	 * @return userSummary（新增、取消关注）与 userCumulate（累计用户）
	 */
	R statistics(String appId, String interval);
}
