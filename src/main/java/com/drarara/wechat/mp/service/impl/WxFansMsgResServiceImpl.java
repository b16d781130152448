/*
 * Sends a text customer-service message from an official account to a fan, and writes it to the
 * outbox table only after the send succeeds. When the reply points at a stored fan message, that
 * inbox row supplies the appId and openId and overrides any that were given. The WxMpService for
 * the appId then comes from the WxMpConfiguration registry.
 */
package com.drarara.wechat.mp.service.impl;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.drarara.wechat.mp.config.WxMpConfiguration;
import com.drarara.wechat.mp.entity.WxFansMsg;
import com.drarara.wechat.mp.entity.WxFansMsgRes;
import com.drarara.wechat.mp.mapper.WxFansMsgResMapper;
import com.drarara.wechat.mp.service.WxFansMsgResService;
import com.drarara.wechat.mp.service.WxFansMsgService;

import java.util.Date;

import lombok.AllArgsConstructor;

import me.chanjar.weixin.common.error.WxErrorException;
import me.chanjar.weixin.mp.api.WxMpService;
import me.chanjar.weixin.mp.bean.kefu.WxMpKefuMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.tool.api.R;
import org.springframework.stereotype.Service;

/**
 * 微信公众号 - 消息记录发件箱 服务实现类
 */
@Service
@AllArgsConstructor
public class WxFansMsgResServiceImpl extends ServiceImpl<WxFansMsgResMapper, WxFansMsgRes> implements WxFansMsgResService {

	private static final Logger log = LoggerFactory.getLogger(WxFansMsgResServiceImpl.class);

	private final WxFansMsgService wxFansMsgService;

	@Override
	public R saveAndSend(WxFansMsgRes wxFansMsgRes) {
		// 回复某条粉丝消息时，发给该消息的公众号和粉丝
		if (wxFansMsgRes.getFansMsgId() != null) {
			// The inbox row is read through the injected WxFansMsgService, and an unknown id fails
			// before any field is set.
			WxFansMsg wxFansMsg = wxFansMsgService.getById(wxFansMsgRes.getFansMsgId());
			if (wxFansMsg == null) {
				return R.fail("所回复的粉丝消息不存在");
			}
			wxFansMsgRes.setAppId(wxFansMsg.getAppId());
			wxFansMsgRes.setOpenId(wxFansMsg.getOpenId());
		}
		// This runs after the copy, so a reply to a stored message only needs content; hasBlank
		// also rejects null.
		if (StrUtil.hasBlank(wxFansMsgRes.getAppId(), wxFansMsgRes.getOpenId(), wxFansMsgRes.getContent())) {
			return R.fail("公众号appId、粉丝openId和回复内容不能为空");
		}
		WxMpService wxMpService = WxMpConfiguration.getMpServices().get(wxFansMsgRes.getAppId());
		if (wxMpService == null) {
			return R.fail("请检查第三方服务的公众号管理是否接入此公众号");
		}
		// 客服消息：粉丝 48 小时内与公众号有过互动才能收到
		WxMpKefuMessage message = WxMpKefuMessage.TEXT()
			.toUser(wxFansMsgRes.getOpenId())
			.content(wxFansMsgRes.getContent())
			.build();
		try {
			// A WeChat error returns before save, so the outbox holds only messages that were
			// sent.
			wxMpService.getKefuService().sendKefuMessage(message);
		} catch (WxErrorException e) {
			log.error("公众号appId={}回复粉丝openId={}失败，错误信息：{}", wxFansMsgRes.getAppId(), wxFansMsgRes.getOpenId(), e.toString());
			return R.fail(e.getError().getErrorMsg());
		}
		// createTime is stamped after the send, and R.status turns the boolean from save into
		// success or failure.
		wxFansMsgRes.setCreateTime(new Date());
		return R.status(save(wxFansMsgRes));
	}
}
