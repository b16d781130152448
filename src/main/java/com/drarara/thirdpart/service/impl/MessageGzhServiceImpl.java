/*
 * Pages stored WeChat official-account message records, adding a display name for each send status
 * from the dictionary cache, and sends them as WeChat template messages configured under code
 * "wxgzh". The batch, by-id and id-list sendMessage overloads all pass each record to the private
 * sendMessage(entity). That method checks the record, picks a template id, builds the template
 * data map and calls WeChatMpTemplateMessageUtils.sendTemplateMessage. If the returned message id
 * is non-blank, the record is marked as sent; otherwise it is marked as failed. When the config's
 * version is "category", the map is parsed out of the content in a way chosen by the title.
 * Otherwise the title and content go under two configured keys.
 */
package com.drarara.thirdpart.service.impl;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.StringUtils;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.drarara.thirdpart.constant.ConstantMessage;
import com.drarara.thirdpart.entity.MessageGzh;
import com.drarara.thirdpart.mapper.MessageGzhMapper;
import com.drarara.thirdpart.service.IMessageGzhService;
import com.drarara.thirdpart.utils.MessageConfigUtils;
import com.drarara.thirdpart.utils.MessageUrlRsaUtil;
import com.drarara.thirdpart.vo.MessageGzhVO;
import com.drarara.wechat.mp.utils.WeChatMpTemplateMessageUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.mp.basic.BasicServiceImpl;
import org.springblade.core.tool.utils.CollectionUtil;
import org.springblade.core.tool.utils.Func;
import org.springblade.system.cache.DictCache;
import org.springframework.stereotype.Service;

/**
 * 微信公众号 服务实现类
 */
@Service
public class MessageGzhServiceImpl extends BasicServiceImpl<MessageGzhMapper, MessageGzh> implements IMessageGzhService {

	private static final Logger log = LoggerFactory.getLogger(MessageGzhServiceImpl.class);

	@Override
	public IPage<MessageGzhVO> selectMessageGzhPage(IPage<MessageGzhVO> page, MessageGzhVO messageGzh) {
		// The VO is changed in place, e.g. "abc" becomes "%abc%"; passing the same object again
		// wraps it twice.
		if (StrUtil.isNotBlank(messageGzh.getQueryKey())) {
			messageGzh.setQueryKey("%"+ messageGzh.getQueryKey() +"%");
		}
		if (StrUtil.isNotBlank(messageGzh.getPersonNo())) {
			// personNo is trimmed before wrapping, but queryKey is not.
			messageGzh.setPersonNo("%"+ messageGzh.getPersonNo().trim() +"%");
		}
		List<MessageGzhVO> vos = baseMapper.selectMessageGzhPage(page, messageGzh);
		if (vos != null && ! vos.isEmpty()) {
			vos.forEach(entity -> {
				// 发送状态
				if (StrUtil.isNotBlank(entity.getSendStatus())) {
					// The status code is turned into its label through the
					// "thirdpart_message_send_status" dictionary; a blank status leaves the name
					// unset.
					entity.setSendStatusName(DictCache.getValue("thirdpart_message_send_status", entity.getSendStatus()));
				}
			});
		}
		return page.setRecords(vos);
	}

	@Override
	public int sendMessage() {
		AtomicInteger count = new AtomicInteger();
		// Only waiting records are taken, and the raw rownum condition keeps each run below 5000
		// rows. They are sent one after another, and the count includes only successful sends.
		List<MessageGzh> list = this.list(Wrappers.<MessageGzh>lambdaQuery()
			.eq(MessageGzh::getSendStatus, ConstantMessage.MESSAGE_SEND_STATUS_WAIT)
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
		if (id == null) {
			return false;
		}
		MessageGzh one = this.getById(id);
		return this.sendMessage(one);
	}

	@Override
	public int sendMessage(List<Long> idList) {
		AtomicInteger count = new AtomicInteger();
		if (idList == null || idList.isEmpty()) {
			return count.get();
		}
		// Ids with no row are dropped, so the count can be below idList.size() even when every
		// send succeeds.
		List<MessageGzh> list = this.listByIds(idList);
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

	private boolean sendMessage(MessageGzh message) {
		if (message == null || message.getId() == null) {
			return false;
		}
		// Only the success status blocks a send, so failed records are sent again when requested
		// by id.
		if (StrUtil.equals(message.getSendStatus(), ConstantMessage.MESSAGE_SEND_STATUS_SUCCESS)) {
			// 已发送不再重复发送
			return false;
		}
		// A record with no openId is moved from WAIT to FAIL so the batch stops selecting it. A
		// record in any other status keeps it, and false is returned either way.
		if (StrUtil.isBlank(message.getOpenId())) {
			if (StrUtil.equals(ConstantMessage.MESSAGE_SEND_STATUS_WAIT, message.getSendStatus())) {
				// 未发送过的设置为错误状态
				message.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_FAIL);
				this.updateById(message);
			}
			return false;
		}
		String title = message.getTitle();
		String content = message.getContent();
		String personNo = message.getPersonNo();
		String mobileUrl = message.getMobileUrl();
		//处理mobileUrl
		mobileUrl = MessageUrlRsaUtil.transcoding(mobileUrl, personNo);
		String openId = message.getOpenId();
		// 判断
		if (StrUtil.hasBlank(title, content, personNo, openId)) {
			log.error("title={},content={},personNo={},openId={}",title, content, personNo, openId);
			if (StrUtil.equals(ConstantMessage.MESSAGE_SEND_STATUS_WAIT, message.getSendStatus())) {
				message.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_FAIL);
				this.updateById(message);
			}
			return false;
		}
		// 基础配置
		JSONObject wxConfig = MessageConfigUtils.getJsonObjectByCode("wxgzh");
		// A missing config returns before any status change, so a waiting record remains in the
		// batch queue.
		if (wxConfig == null) {
			log.error("请检查第三方服务的v6门户的消息配置是否开启");
			return false;
		}
		String appId = wxConfig.getStr("app_id");
		String templateId = "";
		String templateIds = wxConfig.getStr("template_id");
		// template_id may be a comma-separated list, and by default its first entry is used
		// untrimmed. With "A,B,C", templateId starts as "A", and the leave titles below can switch
		// it to "B" or "C".
		if (StrUtil.isNotBlank(templateIds) && templateIds.contains(",")) {//取第一项
			templateId = templateIds.split(",")[0];
		} else {
			templateId = templateIds;
		}
		String version = wxConfig.getStr("version");
		// 参数map实体
		Map<String, String> map = new HashMap<>();
		String titleKey;
		String contentKey;
		if (StrUtil.isNotBlank(version) && version.equals("category")) {
			if (StringUtils.isNotBlank(title)) {
				// Content is split on "、". In each segment, the first two characters are the type
				// and the characters between them and "人" are the count. For example, "正常12人"
				// gives type "正常" and "12", which is stored under key1. Each of the five types has
				// its own key (key1 to key5). A type whose key is blank, or a type not in that
				// set, is skipped.
				if (title.contains("晚归未归消息推送")) {
					map.clear();
					String[] split = content.split("、");
					String key = "";
					for (String s : split) {
						int index = s.indexOf("人");
						// A segment without "人" (index -1), or with "人" in the first two
						// characters, has no type and count to take, so it is ignored.
						if (index < 2) {
							continue;
						}
						String type = s.substring(0, 2);

						String num = s.substring(2, index);
						if ("正常".equals(type) && StringUtils.isNotBlank(wxConfig.getStr("key1"))) {
							key = wxConfig.getStr("key1");
							map.put(key, num);
						}
						if ("晚归".equals(type) && StringUtils.isNotBlank(wxConfig.getStr("key2"))) {
							key = wxConfig.getStr("key2");
							map.put(key, num);
						}
						if ("未归".equals(type) && StringUtils.isNotBlank(wxConfig.getStr("key3"))) {
							key = wxConfig.getStr("key3");
							map.put(key, num);
						}
						if ("请假".equals(type) && StringUtils.isNotBlank(wxConfig.getStr("key4"))) {
							key = wxConfig.getStr("key4");
							map.put(key, num);
						}
						if ("走读".equals(type) && StringUtils.isNotBlank(wxConfig.getStr("key5"))) {
							key = wxConfig.getStr("key5");
							map.put(key, num);
						}
					}
				}
				// Each item of the content list is split at its first colon, so "time:08:30" gives
				// key "time" and value "08:30". An item with key "templateId" replaces the
				// template id instead of entering the map.
				if (title.contains("宿管考勤消息推送")) {
					map.clear();
					List<String> list = Func.toStrList(content);
					for (String line : list) {
						if (StrUtil.isNotBlank(line) && line.contains(":")) {
							int index = line.indexOf(":");
							String key = line.substring(0, index);
							String value = line.substring(index + 1);
							if (StrUtil.isNotBlank(key) && "templateId".equals(key)) {
								templateId = value;
							} else {
								map.put(key, value);
							}
						}
					}
				}

			}
			// Content must hold type, name and time separated by "、", in that order. Here key1 to
			// key3 receive name, time and type, which differ from the meanings key1 to key3 have
			// in the segment parsing above.
			if ("学生晚归未归校门晚出消息提醒".equals(title)) {
				map.clear();
				String[] split = content.split("、");
				String key = "";
				String type = split[0];
				String studentName = split[1];
				String time = split[2];
				if (StringUtils.isNotBlank(wxConfig.getStr("key1"))) {
					key = wxConfig.getStr("key1");
					map.put(key, studentName);
				}
				if (StringUtils.isNotBlank(wxConfig.getStr("key2"))) {
					key = wxConfig.getStr("key2");
					map.put(key, time);
				}
				if (StringUtils.isNotBlank(wxConfig.getStr("key3"))) {
					key = wxConfig.getStr("key3");
					map.put(key, type);
				}
			}
			// This check runs before the leave titles may switch templateId, so it applies to the
			// first list entry or to a "templateId" line from the content.
			if (StrUtil.hasBlank(appId, templateId)) {
				log.error("请检查第三方服务的v6门户的消息配置appId={},templateId={}", appId, templateId);
				return false;
			}
			// For the two leave titles the content is parsed as JSON. Its fields go under the
			// configured leave keys, and only keys that are non-blank are set. The approval title
			// uses the second template entry, trimmed. The result title uses the third entry, and
			// only when the list has at least three entries.
			if (StrUtil.isNotBlank(templateIds) && templateIds.contains(",")) {
				String[] tempIdArr = templateIds.split(",");
				if ("请假审批通知".equals(title)) {
					templateId = tempIdArr[1].trim();
					if (StrUtil.isBlank(templateId)) {
						log.error("请检查微信公众号请假审批消息模板配置templateId={}", templateId);
						return false;
					}
					map.clear();
					String key = "";
					com.alibaba.fastjson.JSONObject contentObj = com.alibaba.fastjson.JSONObject.parseObject(content);
					if (StrUtil.isNotBlank(wxConfig.getStr("leaveStuNo1"))) {
						key = wxConfig.getStr("leaveStuNo1");
						map.put(key, contentObj.getString("stuNo"));
					}
					if (StrUtil.isNotBlank(wxConfig.getStr("leaveStart1"))) {
						key = wxConfig.getStr("leaveStart1");
						map.put(key, contentObj.getString("startTime"));
					}
					if (StrUtil.isNotBlank(wxConfig.getStr("leaveEnd1"))) {
						key = wxConfig.getStr("leaveEnd1");
						map.put(key, contentObj.getString("endTime"));
					}
					if (StrUtil.isNotBlank(wxConfig.getStr("leaveType1"))) {
						key = wxConfig.getStr("leaveType1");
						map.put(key, contentObj.getString("leaveTypeName"));
					}
					if (StrUtil.isNotBlank(wxConfig.getStr("leaveReason1"))) {
						key = wxConfig.getStr("leaveReason1");
						map.put(key, contentObj.getString("reason"));
					}
				}
				if ("请假结果通知".equals(title) && tempIdArr.length > 2) {
					templateId = tempIdArr[2].trim();
					if (StrUtil.isBlank(templateId)) {
						log.error("请检查微信公众号请假结果消息模板配置templateId={}", templateId);
						return false;
					}
					map.clear();
					String key = "";
					com.alibaba.fastjson.JSONObject contentObj = com.alibaba.fastjson.JSONObject.parseObject(content);
					if (StrUtil.isNotBlank(wxConfig.getStr("leaveStuNo2"))) {
						key = wxConfig.getStr("leaveStuNo2");
						map.put(key, contentObj.getString("stuNo"));
					}
					if (StrUtil.isNotBlank(wxConfig.getStr("leaveStart2"))) {
						key = wxConfig.getStr("leaveStart2");
						map.put(key, contentObj.getString("startTime"));
					}
					if (StrUtil.isNotBlank(wxConfig.getStr("leaveEnd2"))) {
						key = wxConfig.getStr("leaveEnd2");
						map.put(key, contentObj.getString("endTime"));
					}
					if (StrUtil.isNotBlank(wxConfig.getStr("leaveType2"))) {
						key = wxConfig.getStr("leaveType2");
						map.put(key, contentObj.getString("leaveTypeName"));
					}
					if (StrUtil.isNotBlank(wxConfig.getStr("leaveApprovalStatus"))) {
						key = wxConfig.getStr("leaveApprovalStatus");
						map.put(key, contentObj.getString("approvalStatus"));
					}
				}
			}

			log.info("公众号content.map = {}", map);
			// An empty map returns false without a status change. This covers a category message
			// whose title matches none of the blocks, so such a record stays waiting.
			if (!CollectionUtil.isEmpty(map) && map.keySet().size() > 0) {


			} else {
				log.error("请检查微信公众号消息模板配置");
				return false;
			}


		} else {
			// Outside the category version, appId, templateId, title_key and content_key must all
			// be set. Then the map holds exactly two entries: title and content.
			titleKey = wxConfig.getStr("title_key");
			contentKey = wxConfig.getStr("content_key");
			// 判断配置
			if (StrUtil.hasBlank(appId, templateId, titleKey, contentKey)) {
				log.error("请检查第三方服务的v6门户的消息配置appId={},templateId={},titleKey={}, contentKey={}", appId, templateId, titleKey, contentKey);
				return false;
			}
			map.put(titleKey, title);
			map.put(contentKey, content);
		}


		// 发消息
		String msgId = WeChatMpTemplateMessageUtils.sendTemplateMessage(appId, templateId, openId, mobileUrl, map);
		// The message id is stored in the remark on success. Unlike the configuration checks, a
		// failed send is written to the record as FAIL.
		boolean isSuccess = StrUtil.isNotBlank(msgId);
		if (isSuccess) {
			message.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_SUCCESS);
			message.setRemark("微信公众号返回的消息id=" + msgId);
		} else {
			message.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_FAIL);
		}
		this.updateById(message);
		return isSuccess;
	}

}
