/*
 * Sends queued text messages to users' WeChat accounts through an HTTP push service set up under
 * the message config code "ddjd", and pages stored messages for display. The three public
 * sendMessage overloads each gather records, pending ones or given ids, and route each one through
 * the private sendMessage(MessageDdjd). That method validates the record, reads the config, calls
 * sendDdjdMessageBypush and saves the outcome as the record's send status. The push method
 * resolves the person number to an openId, signs the request and posts JSON, and it counts as
 * success only when the reply's result is "1".
 */
package com.drarara.thirdpart.service.impl;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.drarara.integrating.sso.signal.utils.MD5Util;
import com.drarara.thirdpart.constant.ConstantMessage;
import com.drarara.thirdpart.entity.MessageDdjd;
import com.drarara.thirdpart.mapper.MessageDdjdMapper;
import com.drarara.thirdpart.service.IMessageDdjdService;
import com.drarara.thirdpart.utils.MessageConfigUtils;
import com.drarara.thirdpart.vo.MessageDdjdVO;
import com.drarara.wechat.mp.service.IWxUserService;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.mp.basic.BasicServiceImpl;
import org.springblade.system.cache.DictCache;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 东大金点校园消息服务实现
 */
@Service
public class MessageDdjdServiceImpl extends BasicServiceImpl<MessageDdjdMapper, MessageDdjd> implements IMessageDdjdService {

	private static final Logger log = LoggerFactory.getLogger(MessageDdjdServiceImpl.class);

	/**
	 * Maps a person number to the WeChat openId that receives the push.
	 */
	@Autowired
	private IWxUserService wxUserService;

	@Override
	public IPage<MessageDdjdVO> selectMessageDdjdPage(IPage<MessageDdjdVO> page, MessageDdjdVO vo) {
		// Wraps the filters in % for LIKE matching. This changes the caller's vo, so passing the
		// same vo twice would wrap the values again. Only personNo is trimmed.
		if (StrUtil.isNotBlank(vo.getQueryKey())) {
			vo.setQueryKey("%" + vo.getQueryKey() + "%");
		}
		if (StrUtil.isNotBlank(vo.getPersonNo())) {
			vo.setPersonNo("%" + vo.getPersonNo().trim() + "%");
		}
		// The mapper fills the page's paging info, and its rows are then set as the page's
		// records.
		List<MessageDdjdVO> vos = baseMapper.selectMessageDdjdPage(page, vo);
		if (vos != null && !vos.isEmpty()) {
			//数据字典设置消息发送状态名字
			vos.forEach(v -> {
				if (StrUtil.isNotBlank(v.getSendStatus())) {
					// Turns the status code into a display label from the
					// thirdpart_message_send_status dictionary. Rows with a blank status keep no
					// label.
					v.setSendStatusName(DictCache.getValue("thirdpart_message_send_status", v.getSendStatus()));
				}
			});
		}
		return page.setRecords(vos);
	}

	@Override
	public int sendMessage() {
		// An AtomicInteger is used because the forEach lambda cannot change a local int. The count
		// holds only the messages whose push succeeded.
		AtomicInteger i = new AtomicInteger();
		// Picks pending messages only. The rownum condition caps each run below 5000 rows, so any
		// remaining rows wait for a later call.
		List<MessageDdjd> list = list(Wrappers.<MessageDdjd>lambdaQuery().eq(MessageDdjd::getSendStatus,ConstantMessage.MESSAGE_SEND_STATUS_WAIT).apply("rownum < {0}",5000));
		if (list == null || list.isEmpty()){
			return i.get();
		}
		list.forEach(m -> {
			boolean b = sendMessage(m);
			if (b){
				i.getAndIncrement();
			}
		});
		return i.get();
	}

	@Override
	public boolean sendMessage(Long id) {
		if (id == null){
			return false;
		}

		// getById may give null for an unknown id, and the private overload returns false for
		// that.
		MessageDdjd one = getById(id);

		return sendMessage(one);
	}

	@Override
	public int sendMessage(List<Long> idList) {
		AtomicInteger i = new AtomicInteger();
		if (idList == null || idList.isEmpty()){
			return i.get();
		}

		// Ids with no row are simply absent from the result, so the returned count can be smaller
		// than idList.
		List<MessageDdjd> list = listByIds(idList);
		if (list == null || list.isEmpty()){
			return i.get();
		}

		list.forEach(m -> {
			boolean b = sendMessage(m);
			if (b){
				i.getAndIncrement();
			}
		});

		return i.get();
	}

	private boolean sendMessage(MessageDdjd message) {
		if (message == null || message.getId() == null){
			return false;
		}
		// A message already marked successful is skipped without a save, so it is never sent
		// twice.
		if (StrUtil.equals(message.getSendStatus(),ConstantMessage.MESSAGE_SEND_STATUS_SUCCESS)){
			return false;
		}
		String title = message.getTitle();
		String content = message.getContent();
		String personNo = message.getPersonNo();

		if (StrUtil.hasBlank(personNo)){
			log.error("personNo={}",personNo);
			// A blank person number is final: the record is saved as failed and not picked up
			// again as pending.
			message.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_FAIL);
			this.updateById(message);
			return false;
		}

		JSONObject config = MessageConfigUtils.getJsonObjectByCode("ddjd");
		// With no config, the status is left unchanged, so a pending message stays queued for the
		// next batch.
		if (config == null) {
			log.error("请检查第三方服务东大金点校园应用的消息配置是否开启");
			return false;
		}

		String appId = config.getStr("appId");
		String appKey = config.getStr("appKey");
		String serviceCode = config.getStr("serviceCode");
		String templateId = config.getStr("templateId");
		String pushUrl = config.getStr("push_url");
		String noncestr = config.getStr("noncestr");
		String msg_url = config.getStr("msg_url");
		if (StrUtil.hasBlank(appId, appKey, templateId, serviceCode, pushUrl, noncestr)) {
			log.error("wxAppId={},appId={},appKey={},templateId={},serviceCode={},push_url={},noncestr={}", appId, StrUtil.isBlank(appKey) ? appKey : "******", templateId, serviceCode, pushUrl, noncestr);
			log.error("请检查第三方消息配置的东大金点校园应用配置");
			return false;
		}

		boolean b = sendDdjdMessageBypush(appId, appKey, serviceCode, templateId, pushUrl, noncestr, personNo, title, content, msg_url);

		// Every attempt that reaches the push ends as success or failure, including a missing
		// openId or a request exception.
		message.setSendStatus(b ? ConstantMessage.MESSAGE_SEND_STATUS_SUCCESS : ConstantMessage.MESSAGE_SEND_STATUS_FAIL);
		updateById(message);

		return b;
	}

	/**
	 * 东大金点校园消息推送
	 *
	 * @param appId       appId
	 * @param appKey      appKey
	 * @param serviceCode 服务编号
	 * @param templateId  模板编号
	 * @param pushUrl     消息推送接口
	 * @param noncestr    随机字符串
	 * @param personNo    学工号
	 * @param title       设置第一行详情值
	 * @param content     设置第三行
	 * @param msg_url     url
	 * @return 完成情况
	 */
	public boolean sendDdjdMessageBypush(String appId, String appKey, String serviceCode, String templateId, String pushUrl, String noncestr, String personNo, String title, String content, String msg_url) {
		//时间格式
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		// The same timestamp must go into both the signature and the body. yyyyMMddHHmmss gives 14
		// digits.
		String timestamp = dateFormat.format(new Date());

		// The signature is an MD5 of appKey, timestamp and noncestr joined in that order. For
		// example, appKey "abc" and noncestr "xyz" sign "abc" + the 14 digits + "xyz".
		String signStr = appKey + timestamp + noncestr;
		String sign = MD5Util.getInstance().toMD5(signStr);


		// 获取openId
		String openId = wxUserService.getOpenIdByPerson(personNo);
		// The caller treats this false like any failed push and marks the record failed.
		if (StrUtil.isBlank(openId)) {
			log.error("[" + personNo + "]" + "用户未绑定此公众号,获取不到openId");
			return false;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Map<String, Object> bizDataMap = new HashMap<String, Object>();
		bizDataMap.put("serviceCode", serviceCode);                 //服务号Code
		bizDataMap.put("msg_tempid", templateId);                   //模板id
		bizDataMap.put("msg_toopenid", openId);  //接收消息的用户OpenID
		// The openId is appended to the configured page URL so the landing page knows the
		// recipient.
		bizDataMap.put("msg_url", msg_url+openId);     //消息的响应页面
		bizDataMap.put("msg_keyword1", title);//设置第一行详情值
		// The second template line is the local send time.
		bizDataMap.put("msg_keyword2", sdf.format(new Date()));//设置第二行
		bizDataMap.put("msg_keyword3", content);//设置第三行
		JSONObject jsonTemp = new JSONObject(bizDataMap);
		JSONArray jsonbizDataMap = new JSONArray();
		// biz_data is sent as an array holding this single message object.
		jsonbizDataMap.add(jsonTemp);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("appid", appId);
		map.put("sign_type", "MD5");
		map.put("timestamp", timestamp);
		// The signature is lowercased before sending.
		map.put("sign", sign.toLowerCase());
		map.put("noncestr", noncestr);
		map.put("biz_type", "0");
		map.put("biz_data", jsonbizDataMap);
		JSONObject jsonParams = new JSONObject(map);
		String body = "";
		CloseableHttpResponse response = null;
//创建httpclient
		CloseableHttpClient client = HttpClients.createDefault();
//创建post方式实例
		HttpPost httpPost = new HttpPost(pushUrl);
		httpPost.addHeader("Content-Type", "application/json;charset=utf-8");
		httpPost.setHeader("Accept", "application/json");
		// The body is encoded as UTF-8 to match the charset in the Content-Type header.
		httpPost.setEntity(new StringEntity(jsonParams.toString(), Charset.forName("UTF-8")));
		try {
			log.info("东大金点校园应用消息推送参数={}", jsonParams.toString());
			response = client.execute(httpPost);
//获取返回消息体
			HttpEntity entity = response.getEntity();
			if (entity != null) {// 按指定编码转换结果实体为String类型
				body = EntityUtils.toString(entity, "utf-8");
			}
			//打印返回信息
			log.info("打印得返回信息={}", body);
			//转换成json对象
			JSONObject jsonObject = JSONUtil.parseObj(body);
			// A reply without "result" throws here and falls into the catch below, which returns
			// false.
			if (jsonObject.getStr("result").equals("1")) {
				return true;
			}
			log.error("发送东大金点校园应用失败，错误信息：{}", jsonObject.getStr("message"));
			return false;
		} catch (Exception e) {
			log.error("调用消息推送接口失败：错误信息：{}", e.toString());
			e.printStackTrace();
			return false;
		} finally {
			// The response and the client are closed separately, so a failure closing one still
			// lets the other close. Close errors are ignored.
			try {
				if (response != null) {
					response.close();
				}
			} catch (Exception ignored) {
			}
			try {
				client.close();
			} catch (Exception ignored) {
			}
		}
	}
}
