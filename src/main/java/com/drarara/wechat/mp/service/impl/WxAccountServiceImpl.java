/*
 * Official-account service that looks up accounts by appId, creates a permanent QR code and stores
 * its URL, and fetches follower statistics. The QR and statistics methods both get the WeChat
 * service from WxMpConfiguration's lazily filled map and turn a WeChat error into a failed result
 * carrying that error's message.
 */
package com.drarara.wechat.mp.service.impl;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.drarara.wechat.mp.config.WxMpConfiguration;
import com.drarara.wechat.mp.entity.WxAccount;
import com.drarara.wechat.mp.mapper.WxAccountMapper;
import com.drarara.wechat.mp.service.WxAccountService;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import me.chanjar.weixin.common.error.WxErrorException;
import me.chanjar.weixin.mp.api.WxMpDataCubeService;
import me.chanjar.weixin.mp.api.WxMpQrcodeService;
import me.chanjar.weixin.mp.api.WxMpService;
import me.chanjar.weixin.mp.bean.result.WxMpQrCodeTicket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.tool.api.R;
import org.springframework.stereotype.Service;

/**
 * 微信公众号账户 服务实现类
 */
@Service
public class WxAccountServiceImpl extends ServiceImpl<WxAccountMapper, WxAccount> implements WxAccountService {

	private static final Logger log = LoggerFactory.getLogger(WxAccountServiceImpl.class);

	/**
	 * 用户增减、累计用户数据接口一次最多查 7 天
	 */
	private static final int MAX_STATISTICS_DAYS = 7;

	/**
	 * Failure text used when no service exists for the appId.
	 */
	private static final String NOT_CONFIGURED = "请检查第三方服务的公众号管理是否接入此公众号";

	@Override
	public WxAccount getWxAccountByAppId(String appId) {
		// A blank appId returns null without a query.
		if (StrUtil.isBlank(appId)) {
			return null;
		}
		// limit 1 picks one row when several rows share an appId.
		return lambdaQuery().eq(WxAccount::getAppId, appId).last("limit 1").one();
	}

	@Override
	public R generateQr(String appId) {
		// A null appId, or one with no account row, gives null here, so the failure result is
		// returned.
		WxMpService wxMpService = WxMpConfiguration.getMpServices().get(appId);
		if (wxMpService == null) {
			return R.fail(NOT_CONFIGURED);
		}
		try {
			WxMpQrcodeService qrcodeService = wxMpService.getQrcodeService();
			// 永久二维码，场景值取 appId
			WxMpQrCodeTicket ticket = qrcodeService.qrCodeCreateLastTicket(appId);
			// The ticket is turned into the picture URL.
			String qrUrl = qrcodeService.qrCodePictureUrl(ticket.getTicket());
			// Every row with this appId gets the new URL.
			lambdaUpdate().eq(WxAccount::getAppId, appId).set(WxAccount::getQrUrl, qrUrl).update();
			return R.data(qrUrl);
		} catch (WxErrorException e) {
			log.error("生成公众号appId={}的二维码失败，错误信息：{}", appId, e.toString());
			return R.fail(e.getError().getErrorMsg());
		}
	}

	@Override
	public R statistics(String appId, String interval) {
		WxMpService wxMpService = WxMpConfiguration.getMpServices().get(appId);
		if (wxMpService == null) {
			return R.fail(NOT_CONFIGURED);
		}
		int days = NumberUtil.isInteger(interval) ? Integer.parseInt(interval) : MAX_STATISTICS_DAYS;
		// Clamps the value to 1–7: "0" gives 1 and "30" gives 7; text that is not an integer
		// already became 7 on the line above.
		days = Math.max(1, Math.min(days, MAX_STATISTICS_DAYS));
		// 统计数据最晚到昨天
		Date endDate = DateUtil.beginOfDay(DateUtil.yesterday());
		// The range includes both ends: for 7 days it runs from six days before yesterday to
		// yesterday, both at midnight.
		Date beginDate = DateUtil.offsetDay(endDate, 1 - days);
		try {
			WxMpDataCubeService dataCubeService = wxMpService.getDataCubeService();
			Map<String, Object> result = new HashMap<>(2);
			result.put("userSummary", dataCubeService.getUserSummary(beginDate, endDate));
			// Both calls use the same range, and an error in either one fails the whole request.
			result.put("userCumulate", dataCubeService.getUserCumulate(beginDate, endDate));
			return R.data(result);
		} catch (WxErrorException e) {
			log.error("获取公众号appId={}的统计数据失败，错误信息：{}", appId, e.toString());
			return R.fail(e.getError().getErrorMsg());
		}
	}
}
