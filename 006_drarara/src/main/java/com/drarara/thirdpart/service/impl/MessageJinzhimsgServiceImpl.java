/*
 * Pages and deletes stored message records, and pushes them as JSON POST requests to an HTTP
 * endpoint whose URL, school code, app id and access token come from the config with code
 * "jinzhi". All three public sendMessage overloads hand each record to the private
 * sendMessage(entity). That method builds a request with a single receiver, signs it, posts it
 * through postMsg and writes the outcome back into the record's sendStatus. The batch picks up
 * records in status "0". A record becomes "1" when the response status equals ResultCode.SUCCESS's
 * code and "2" on any other response. A record already in "1" is never sent again.
 */
package com.drarara.thirdpart.service.impl;

import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.digest.DigestUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.drarara.basedata.feign.IStudentClient;
import com.drarara.thirdpart.dto.MessageJinzhimsgDTO;
import com.drarara.thirdpart.dto.MessageReceiversJinzhimsgDTO;
import com.drarara.thirdpart.entity.MessageJinzhimsg;
import com.drarara.thirdpart.mapper.MessageJinzhimsgMapper;
import com.drarara.thirdpart.service.IMessageJinzhimsgService;
import com.drarara.thirdpart.utils.MessageConfigUtils;
import com.drarara.thirdpart.vo.MessageJinzhimsgVO;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.mp.basic.BasicServiceImpl;
import org.springblade.core.tool.api.ResultCode;
import org.springblade.system.user.feign.IUserClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 金智微信消息推送接口 服务实现类
 */
@Service
public class MessageJinzhimsgServiceImpl extends BasicServiceImpl<MessageJinzhimsgMapper, MessageJinzhimsg> implements IMessageJinzhimsgService {

	private static final Logger log = LoggerFactory.getLogger(MessageJinzhimsgServiceImpl.class);

	@Autowired
	private IStudentClient studentClient;
	@Autowired
	private IUserClient userClient;

	@Override
	public IPage<MessageJinzhimsgVO> selectMessageJinzhimsgPage(IPage<MessageJinzhimsgVO> page, MessageJinzhimsgVO messageJinzhimsg) {
		// The VO passed in is changed in place, so passing the same object twice wraps the key
		// twice, e.g. "abc" becomes "%abc%" and then "%%abc%%".
		if (StrUtil.isNotBlank(messageJinzhimsg.getQueryKey())) {
			messageJinzhimsg.setQueryKey("%"+ messageJinzhimsg.getQueryKey() +"%");
		}
		if (StrUtil.isNotBlank(messageJinzhimsg.getPersonNo())) {
			// personNo is trimmed before wrapping (" 001 " becomes "%001%"), but queryKey is not.
			messageJinzhimsg.setPersonNo("%"+ messageJinzhimsg.getPersonNo().trim() +"%");
		}
		return page.setRecords(baseMapper.selectMessageJinzhimsgPage(page, messageJinzhimsg));
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public boolean deleteById(Long id) {
		return this.removeById(id);
	}

	@Override
	public int sendMessage() {
		// An AtomicInteger is used because the forEach lambda cannot assign a local int.
		AtomicInteger count = new AtomicInteger();
		// Takes pending rows through a raw rownum condition, so one run handles fewer than 5000
		// records. They are sent one after another on the calling thread, and the count includes
		// only successful sends.
		List<MessageJinzhimsg> list = this.list(Wrappers.<MessageJinzhimsg>lambdaQuery()
			.eq(MessageJinzhimsg::getSendStatus, "0")
			.apply("rownum < {0}", 5000));
		if (list != null && ! list.isEmpty()) {
			list.forEach(entity -> {
				boolean b = this.sendMessage(entity);
				if (b) {
					count.getAndIncrement();
				}
			});
			return count.get();
		}
		return count.get();
	}

	@Override
	public boolean sendMessage(Long id) {
		// A null id returns false without a lookup. An id with no row gives null from getById, and
		// the private overload also turns that into false.
		if (id == null) {
			return false;
		}
		MessageJinzhimsg one = this.getById(id);
		return this.sendMessage(one);
	}

	@Override
	public int sendMessage(List<Long> idList) {
		AtomicInteger count = new AtomicInteger();
		if (idList == null || idList.isEmpty()) {
			return count.get();
		}
		// Ids with no matching row are simply absent from the result, so the count can be lower
		// than idList.size() even when every send succeeds.
		List<MessageJinzhimsg> list = this.listByIds(idList);
		if (list == null || list.isEmpty()) {
			return count.get();
		}
		list.forEach(message -> {
			boolean b = this.sendMessage(message);
			if (b) {
				count.getAndIncrement();
			}
		});
		return count.get();
	}

	private boolean sendMessage(MessageJinzhimsg message) {
		if (message == null || message.getId() == null) {
			return false;
		}
		// Only status "1" blocks a send, so a record left in "2" is sent again when it is
		// requested by id.
		if (StrUtil.equals(message.getSendStatus(), "1")) {
			// 已发送不再重复发送
			return false;
		}
		// 基础配置
		JSONObject jinzhiConfig = MessageConfigUtils.getJsonObjectByCode("jinzhi");
		// Without config the method returns before touching the status, so a pending record stays
		// "0" and is picked up again by the next batch.
		if (jinzhiConfig == null) {
			log.warn("jinzhi消息配置不存在或未启用，消息未发送：id={}", message.getId());
			return false;
		}
		String msgUrl = jinzhiConfig.getStr("msgUrl");
		String schoolCode = jinzhiConfig.getStr("schoolCode");
		String appId = jinzhiConfig.getStr("appId");
		String accessToken = jinzhiConfig.getStr("accessToken");
		String firstReceiver = message.getPersonNo();

		log.info("获取消息配置：msgUrl={},schoolCode={},appId={}", msgUrl, schoolCode, appId);

		// The sign is the MD5 hex of accessToken, schoolCode and personNo joined in that order.
		// The leading true makes concat turn null parts into empty strings instead of the text
		// "null".
		String sign = DigestUtil.md5Hex(StrUtil.concat(true, accessToken, schoolCode, firstReceiver));
		MessageJinzhimsgDTO dto = new MessageJinzhimsgDTO();
		List<MessageReceiversJinzhimsgDTO> receivers = new ArrayList<>();
		MessageReceiversJinzhimsgDTO receiversJinzhimsgDTO = new MessageReceiversJinzhimsgDTO();
		receiversJinzhimsgDTO.setUserId(message.getPersonNo());
		receivers.add(receiversJinzhimsgDTO);
		dto.setSubject(message.getTitle());
		dto.setSendType("0");

		dto.setSchoolCode(schoolCode);
		dto.setSign(sign);
		dto.setAppId(appId);
		dto.setContent(message.getContent());
		dto.setPcUrl(message.getUrl());
		dto.setMobileUrl(message.getMobileUrl());
		dto.setTagId("1012");
		dto.setReceivers(receivers);
		dto.setSendNow(1);
		log.info("组装jinzhi消息请求：{}",JSONUtil.toJsonStr(dto));
		// The DTO is serialized with fastjson and then re-parsed by Hutool, so the field names and
		// null handling in the body follow fastjson's output.
		JSONObject result = postMsg(msgUrl, JSONUtil.parseObj(JSON.toJSONString(dto)), appId, accessToken);
		log.info("jinzhi消息发送返回结果：{}", result);
		// A null result covers a blank body, a request exception and a parse failure in postMsg.
		// Each of these marks the record "2".
		if (result == null) {
			message.setSendStatus("2");
			this.updateById(message);
			return false;
		}
		if (result.get("status") == null) {
			message.setSendStatus("2");
			this.updateById(message);
			return false;
		}
		// Success requires the response's integer "status" to equal ResultCode.SUCCESS's code; any
		// other value falls through to "2".
		if (ResultCode.SUCCESS.getCode() == result.getInt("status")) {
			message.setSendStatus("1");
			this.updateById(message);
			return true;
		}
		message.setSendStatus("2");
		this.updateById(message);
		return false;
	}

	/**
	 * jinzhi消息推送
	 */
	public JSONObject postMsg(String url, JSONObject reqJson, String appId, String accessToken) {
		try {
			// appId and accessToken are sent as headers as well as inside the signed body. The
			// 10000 ms timeout applies to the HTTP call.
			String result = HttpUtil.createPost(url)
				.contentType("application/json")
				.header("appId", appId)
				.header("accessToken", accessToken)
				.body(reqJson.toString())
				.timeout(10000)
				.execute()
				.body();
			// A blank body returns null. Any exception, including a body that is not JSON, is
			// logged by its message only and also returns null.
			if (!StrUtil.isNotBlank(result)) {
				return null;
			}
			JSONObject resultJson = JSONUtil.parseObj(result);
			return resultJson;
		} catch (Exception e) {
			log.error(e.getMessage());
			return null;
		}
	}
}
