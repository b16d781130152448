package com.drarara.thirdpart.service.impl;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;

import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.IAcsClient;
import com.aliyuncs.dysmsapi.model.v20170525.SendSmsRequest;
import com.aliyuncs.dysmsapi.model.v20170525.SendSmsResponse;
import com.aliyuncs.exceptions.ClientException;
import com.aliyuncs.http.FormatType;
import com.aliyuncs.http.MethodType;
import com.aliyuncs.http.ProtocolType;
import com.aliyuncs.profile.DefaultProfile;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.drarara.thirdpart.constant.ConstantMessage;
import com.drarara.thirdpart.entity.MessageShort;
import com.drarara.thirdpart.mapper.MessageShortMapper;
import com.drarara.thirdpart.service.IMessageAliyunService;
import com.drarara.thirdpart.utils.MessageConfigUtils;
import com.drarara.thirdpart.vo.MessageShortVO;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.mp.basic.BasicServiceImpl;
import org.springblade.system.cache.DictCache;
import org.springframework.stereotype.Service;

/**
 * 阿里云短信 服务实现类
 * Works on the SMS rows that MessageHandleUtils writes (thirdpart_message_short, one row per
 * receiver) and sends each through Alibaba Cloud SMS (SendSms, API 2017-05-25) with the settings of
 * the message config "aliyun_duanxin":
 * accessKeyId, accessKeySecret, signName, templateCode (the template the rows are sent with),
 * optional param_variable (the template variable that receives the row's content, default
 * "content"), regionId (default cn-hangzhou) and endpoint (host or URL, default
 * dysmsapi.aliyuncs.com over HTTPS). The receiver's personNo is the mobile number.
 */
@Service
public class MessageAliyunServiceImpl extends BasicServiceImpl<MessageShortMapper, MessageShort> implements IMessageAliyunService {

	private static final Logger log = LoggerFactory.getLogger(MessageAliyunServiceImpl.class);

	private static final String DEFAULT_ENDPOINT = "dysmsapi.aliyuncs.com";

	private static final String DEFAULT_REGION = "cn-hangzhou";

	@Override
	public IPage<MessageShortVO> selectMessagePage(IPage<MessageShortVO> page, MessageShortVO message) {
		if (StrUtil.isNotBlank(message.getQueryKey())) {
			message.setQueryKey("%" + message.getQueryKey() + "%");
		}
		if (StrUtil.isNotBlank(message.getPersonNo())) {
			message.setPersonNo("%" + message.getPersonNo().trim() + "%");
		}
		List<MessageShortVO> vos = baseMapper.selectMessageShortPage(page, message);
		if (vos != null && !vos.isEmpty()) {
			vos.forEach(entity -> {
				if (StrUtil.isNotBlank(entity.getSendStatus())) {
					entity.setSendStatusName(DictCache.getValue("thirdpart_message_send_status", entity.getSendStatus()));
				}
			});
		}
		return page.setRecords(vos);
	}

	@Override
	public int sendMessage() {
		AtomicInteger i = new AtomicInteger();
		List<MessageShort> list = this.list(Wrappers.<MessageShort>lambdaQuery()
			.eq(MessageShort::getSendStatus, ConstantMessage.MESSAGE_SEND_STATUS_WAIT).apply("rownum < {0}", 500));
		if (list == null || list.isEmpty()) {
			return i.get();
		}
		list.forEach(entity -> {
			if (sendMessage(entity)) {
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
		return sendMessage(getById(id));
	}

	@Override
	public int sendMessage(List<Long> idList) {
		AtomicInteger i = new AtomicInteger();
		if (idList == null || idList.isEmpty()) {
			return i.get();
		}
		List<MessageShort> list = listByIds(idList);
		if (list == null || list.isEmpty()) {
			return i.get();
		}
		list.forEach(message -> {
			if (sendMessage(message)) {
				i.getAndIncrement();
			}
		});
		return i.get();
	}

	/**
	 * Status "1" with the BizId in remark when Aliyun answers Code "OK"; "2" with Aliyun's code and
	 * message in remark when it refuses or cannot be reached. Rows that lack content or receiver,
	 * or a channel that is not configured, return false without touching the row, as in the other
	 * SMS channel.
	 */
	private boolean sendMessage(MessageShort message) {
		if (message == null || message.getId() == null) {
			return false;
		}
		if (StrUtil.equals(message.getSendStatus(), ConstantMessage.MESSAGE_SEND_STATUS_SUCCESS)) {
			return false;
		}
		String content = message.getContent();
		String phone = StrUtil.trim(message.getPersonNo());
		if (StrUtil.hasBlank(content, phone)) {
			log.error("阿里云短信 content={},personNo={}", content, phone);
			message.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_FAIL);
			this.updateById(message);
			return false;
		}
		JSONObject config = MessageConfigUtils.getJsonObjectByCode(ConstantMessage.MESSAGE_NAME_ALIYUN_DUANXIN);
		if (config == null) {
			log.error("请检查第三方服务的阿里云短信配置是否开启");
			return false;
		}
		String accessKeyId = config.getStr("accessKeyId");
		String accessKeySecret = config.getStr("accessKeySecret");
		String signName = config.getStr("signName");
		String templateCode = config.getStr(ConstantMessage.MESSAGE_NAME_ALIYUN_TEMPLATECODE);
		if (StrUtil.hasBlank(accessKeyId, accessKeySecret, signName, templateCode)) {
			log.error("accessKeyId={},accessKeySecret={},signName={},templateCode={}", accessKeyId,
				StrUtil.isBlank(accessKeySecret) ? accessKeySecret : "******", signName, templateCode);
			log.error("请检查第三方服务的阿里云短信配置");
			return false;
		}
		String paramVariable = StrUtil.blankToDefault(config.getStr("param_variable"), "content");
		String regionId = StrUtil.blankToDefault(config.getStr("regionId"), DEFAULT_REGION);
		String endpoint = StrUtil.blankToDefault(config.getStr("endpoint"), DEFAULT_ENDPOINT).trim();
		ProtocolType protocol = ProtocolType.HTTPS;
		if (StrUtil.startWithIgnoreCase(endpoint, "http://")) {
			protocol = ProtocolType.HTTP;
		}
		endpoint = StrUtil.removeSuffix(StrUtil.removePrefixIgnoreCase(StrUtil.removePrefixIgnoreCase(endpoint, "https://"), "http://"), "/");

		SendSmsRequest request = new SendSmsRequest();
		request.setSysEndpoint(endpoint);
		request.setSysProtocol(protocol);
		request.setSysMethod(MethodType.POST);
		request.setSysAcceptFormat(FormatType.JSON);
		request.setPhoneNumbers(phone);
		request.setSignName(signName);
		request.setTemplateCode(templateCode);
		request.setTemplateParam(new JSONObject().set(paramVariable, content).toString());
		request.setOutId(String.valueOf(message.getId()));
		boolean success = false;
		String remark;
		try {
			IAcsClient client = new DefaultAcsClient(DefaultProfile.getProfile(regionId, accessKeyId, accessKeySecret));
			SendSmsResponse response = client.getAcsResponse(request);
			success = "OK".equalsIgnoreCase(response.getCode());
			remark = success ? "BizId=" + response.getBizId() + ",RequestId=" + response.getRequestId()
				: response.getCode() + ":" + response.getMessage() + ",RequestId=" + response.getRequestId();
		} catch (ClientException e) {
			log.error("阿里云短信发送失败 id={}", message.getId(), e);
			remark = e.getErrCode() + ":" + e.getErrMsg() + (e.getRequestId() == null ? "" : ",RequestId=" + e.getRequestId());
		} catch (RuntimeException e) {
			log.error("阿里云短信发送失败 id={}", message.getId(), e);
			remark = String.valueOf(e);
		}
		message.setSendStatus(success ? ConstantMessage.MESSAGE_SEND_STATUS_SUCCESS : ConstantMessage.MESSAGE_SEND_STATUS_FAIL);
		message.setRemark(StrUtil.maxLength(remark, 900));
		this.updateById(message);
		return success;
	}
}
