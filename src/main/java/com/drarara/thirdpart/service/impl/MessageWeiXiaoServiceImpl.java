/*
 * Queries Weixiao message records page by page, and delivers pending or chosen messages through
 * the WeCard open HTTP API. All three public send methods funnel into the private
 * sendMessage(MessageWeiXiao). It checks the record, reads the "weixiao" config, fetches an OAuth2
 * access token, posts the notice, and then writes SUCCESS or FAIL back with updateById. The batch
 * methods return a count of sends that reported true.
 */
package com.drarara.thirdpart.service.impl;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson.JSONArray;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.drarara.thirdpart.constant.ConstantMessage;
import com.drarara.thirdpart.entity.MessageWeiXiao;
import com.drarara.thirdpart.mapper.MessageWeiXiaoMapper;
import com.drarara.thirdpart.service.IMessageWeiXiaoService;
import com.drarara.thirdpart.utils.MessageConfigUtils;
import com.drarara.thirdpart.vo.MessageWeiXiaoVO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.mp.basic.BasicServiceImpl;
import org.springblade.core.tool.api.R;
import org.springblade.system.cache.DictCache;
import org.springframework.stereotype.Service;

/**
 * 第三方服务的微信消息租 服务实现类
 */
@Service
public class MessageWeiXiaoServiceImpl extends BasicServiceImpl<MessageWeiXiaoMapper, MessageWeiXiao> implements IMessageWeiXiaoService {

	private static final Logger log = LoggerFactory.getLogger(MessageWeiXiaoServiceImpl.class);

	@Override
	public IPage<MessageWeiXiaoVO> selectMessageWeiXiaoPage(IPage<MessageWeiXiaoVO> page, MessageWeiXiaoVO messageWeiXiao) {
		// Both filters are wrapped for a LIKE match, mutating the caller's VO; personNo is trimmed
		// first, so " 2021 " becomes "%2021%".
		if (StrUtil.isNotBlank(messageWeiXiao.getQueryKey())) {
			messageWeiXiao.setQueryKey("%" + messageWeiXiao.getQueryKey() + "%");
		}
		if (StrUtil.isNotBlank(messageWeiXiao.getPersonNo())) {
			messageWeiXiao.setPersonNo("%" + messageWeiXiao.getPersonNo().trim() + "%");
		}
		List<MessageWeiXiaoVO> vos = baseMapper.selectMessageWeiXiaoPage(page, messageWeiXiao);
		if (vos != null && !vos.isEmpty()) {
			vos.forEach(entity -> {
				if (StrUtil.isNotBlank(entity.getSendStatus())) {
					// Fills the display name from the "thirdpart_message_send_status" dictionary;
					// rows with a blank status keep a null name.
					entity.setSendStatusName(DictCache.getValue("thirdpart_message_send_status", entity.getSendStatus()));
				}
			});
		}
		return page.setRecords(vos);
	}

	@Override
	public int sendMessage() {
		// An AtomicInteger is used because the forEach lambda cannot reassign a local int.
		AtomicInteger i = new AtomicInteger();
		// The raw "rownum < 500" fragment caps each run at 499 waiting rows.
		List<MessageWeiXiao> list = this.list(Wrappers.<MessageWeiXiao>lambdaQuery().eq(MessageWeiXiao::getSendStatus, ConstantMessage.MESSAGE_SEND_STATUS_WAIT).apply("rownum < {0}", 500));
		if (list == null || list.isEmpty()) {
			return i.get();
		}
		list.forEach(entity -> {
			boolean b = sendMessage(entity);
			if (b) {
				i.getAndIncrement();
			}
		});
		return i.get();
	}

	@Override
	public boolean sendMessage(Long id) {
		if (id == null) {
			return false;
		}
		// A missing row gives null, which the private sendMessage turns into false.
		MessageWeiXiao one = getById(id);
		return sendMessage(one);
	}

	@Override
	public int sendMessage(List<Long> idList) {
		AtomicInteger i = new AtomicInteger();
		if (idList == null || idList.isEmpty()) {
			return i.get();
		}
		// Ids without a row are silently dropped, so the result can be lower than the list size.
		List<MessageWeiXiao> list = listByIds(idList);
		if (list == null || list.isEmpty()) {
			return i.get();
		}
		list.forEach(message -> {
			boolean b = sendMessage(message);
			if (b) {
				i.getAndIncrement();
			}
		});
		return i.get();
	}

	/**
	 * 测试接口
	 */
	@Override
	public R test() {
		return null;
	}


	private boolean sendMessage(MessageWeiXiao message) {
		boolean isSuccess = false;
		if (message != null && message.getId() != null) {
			// An already-sent record is neither resent nor updated, which stops duplicate notices
			// when ids are resubmitted.
			if (StrUtil.equals(message.getSendStatus(), ConstantMessage.MESSAGE_SEND_STATUS_SUCCESS)) {
				return false;
			}
			String title = message.getTitle();
			String content = message.getContent();
			String personNo = message.getPersonNo();
			String[] person = new String[]{personNo};
			// Builds a one-element JSON array string for the API's "cards" field, e.g. personNo
			// "2021001" gives ["2021001"].
			JSONArray jsonArray = (JSONArray) JSONArray.toJSON(person);
			String personNos = jsonArray.toString();
			// 信息为空则不记录
			if (StrUtil.hasBlank(title, content, personNo)) {
				log.error("title={},content={},personNo={}", title, content, personNo);
				// The record is persisted as FAIL so that the batch sender stops picking it up as
				// waiting.
				message.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_FAIL);
				this.updateById(message);
				return false;
			}
			JSONObject weixiao = MessageConfigUtils.getJsonObjectByCode("weixiao");
			// These config failures return without updating the record, so a waiting message stays
			// waiting for the next run.
			if (weixiao == null) {
				log.error("请检查第三方服务的微校的消息配置是否开启");
				return false;
			}

			String appKey = weixiao.getStr("app_key");
			String appSecret = weixiao.getStr("app_secret");
			String grantType = weixiao.getStr("grant_type");
			String scope = weixiao.getStr("scope");
			String ocode = weixiao.getStr("ocode");

			// Only the key and secret are checked here; grant_type, scope and ocode are passed as
			// they are, even when null.
			if (StrUtil.hasBlank(appKey)) {
				log.error("请检查第三方服务的微校的消息配置appKey={}", appKey);
				return false;
			}
			if (StrUtil.hasBlank(appSecret)) {
				log.error("请检查第三方服务的微校的消息配置appSecret={}", appSecret);
				return false;
			}

			/*1、获取access_token*/
			String url = "https://open.wecard.qq.com/cgi-bin/oauth2/token";
			// HttpUtil.post with a Map sends these as form parameters.
			Map<String, Object> map = new HashMap<>();
			map.put("app_key", appKey);
			map.put("app_secret", appSecret);
			map.put("grant_type", grantType);
			map.put("scope", scope);
			map.put("ocode", ocode);

			// 获取access_token
			try {
			String result = HttpUtil.post(url, map);
			JSONObject resultObject = JSONUtil.parseObj(result);
			// 日志中不输出access_token
			JSONObject logObject = JSONUtil.parseObj(result);
			logObject.remove("access_token");
			log.info("resultObject-----------------------" + logObject);
			// A non-blank "error" leaves isSuccess false, so the record is marked FAIL below.
			if (StrUtil.isNotBlank(resultObject.getStr("error"))) {
				log.error("请求失败，错误信息(" + resultObject.getStr("error") + "):" + resultObject.getStr("error_description"));
			} else {
				String access_token = resultObject.getStr("access_token");
				if (StrUtil.isNotBlank(access_token)) {
					Map<String, Object> messageMap = new HashMap<>();
					messageMap.put("cards", personNos);
					messageMap.put("title", title);
					messageMap.put("content", content);
					messageMap.put("sender", "系统通知");

					// The access token is passed as a query parameter on the send endpoint.
					url = "https://open.wecard.qq.com/cgi-bin/notice/send?access_token=" + access_token;
					// 发送消息
					String msgResult = HttpUtil.post(url, messageMap);
					JSONObject msgObject = JSONUtil.parseObj(msgResult);
					log.info("msgObject-----------------------" + msgObject);
					if (StrUtil.isNotBlank(msgObject.getStr("error"))) {
						log.error("请求失败，错误信息(" + msgObject.getStr("error") + "):" + msgObject.getStr("error_description"));
					} else {
						message.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_SUCCESS);
						// The id returned in the "message" field is kept in the remark for
						// tracing.
						message.setRemark("微校返回的消息id=" + msgObject.getStr("message"));
						isSuccess = true;
					}
				} else {
					log.error("accessToken 获取错误");
				}
			}
			} catch (Exception e) {
				// Any HTTP or JSON exception lands here; only the class name is logged, and the
				// record ends up as FAIL.
				log.error("请求微校接口异常: {}", e.getClass().getName());
			}

			// Every path that reaches this point writes exactly one update, storing either SUCCESS
			// with a remark or FAIL.
			if (!isSuccess) {
				message.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_FAIL);
			}
			this.updateById(message);
		}
		return isSuccess;
	}
}
