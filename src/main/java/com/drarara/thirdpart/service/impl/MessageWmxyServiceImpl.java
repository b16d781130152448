/*
 * Sends stored campus-app messages through WanXiaoMessageUtils and records the outcome on each
 * row. Sending by id, by id list and by the scheduled batch all hand each loaded row to the
 * private sendMessage. That method skips rows already marked as sent, checks the message fields
 * and the "wmxy" config, calls the push API and writes the success or fail status back with
 * updateById. The list variants count only sends that returned true. The page query wraps its
 * filters for fuzzy matching and fills each row's status name from the dictionary cache.
 */
package com.drarara.thirdpart.service.impl;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.drarara.integrating.wmxy.utils.WanXiaoMessageUtils;
import com.drarara.thirdpart.constant.ConstantMessage;
import com.drarara.thirdpart.entity.MessageWmxy;
import com.drarara.thirdpart.mapper.MessageWmxyMapper;
import com.drarara.thirdpart.service.IMessageWmxyService;
import com.drarara.thirdpart.utils.MessageConfigUtils;
import com.drarara.thirdpart.utils.MessageUrlRsaUtil;
import com.drarara.thirdpart.vo.MessageWmxyVO;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.mp.basic.BasicServiceImpl;
import org.springblade.system.cache.DictCache;
import org.springframework.stereotype.Service;

/**
 * 完美校园消息 服务实现类
 */
@Service
public class MessageWmxyServiceImpl extends BasicServiceImpl<MessageWmxyMapper, MessageWmxy> implements IMessageWmxyService {

	private static final Logger log = LoggerFactory.getLogger(MessageWmxyServiceImpl.class);

	@Override
	public IPage<MessageWmxyVO> selectMessageWmxyPage(IPage<MessageWmxyVO> page, MessageWmxyVO vo) {
		// The caller's vo is changed in place: queryKey is wrapped as given, while personNo is
		// trimmed first, so " 123 " becomes "%123%".
		if (StrUtil.isNotBlank(vo.getQueryKey())) {
			vo.setQueryKey("%" + vo.getQueryKey() + "%");
		}
		if (StrUtil.isNotBlank(vo.getPersonNo())) {
			vo.setPersonNo("%" + vo.getPersonNo().trim() + "%");
		}
		List<MessageWmxyVO> vos = baseMapper.selectMessageWmxyPage(page, vo);
		if (vos != null && !vos.isEmpty()) {
			vos.forEach(entity -> {
				if (StrUtil.isNotBlank(entity.getSendStatus())) {
					// Rows with a blank status are left with no status name.
					entity.setSendStatusName(DictCache.getValue("thirdpart_message_send_status",entity.getSendStatus()));
				}
			});
		}
		return page.setRecords(vos);
	}

	/**
	 * 根据id发送消息
	 * @param id 消息id
	 *
	 * @return 是否发送成功
	 */
	@Override
	public boolean sendMessage(Long id) {
		if (id == null) {
			return false;
		}
		// An id with no row gives null here, which the private sendMessage turns into false.
		MessageWmxy one = getById(id);
		return sendMessage(one);
	}

	/**
	 * 根据id列表发送消息
	 * @param idList 消息id列表
	 *
	 * @return 发送成功的数量
	 */
	@Override
	public int sendMessage(List<Long> idList) {
		// The counter is an AtomicInteger because the lambda below cannot reassign a local int.
		AtomicInteger i = new AtomicInteger();
		if (idList == null || idList.isEmpty()) {
			return i.get();
		}
		// Ids without a row are skipped silently, so the count can be lower than the list size
		// even when no send fails.
		List<MessageWmxy> list = listByIds(idList);
		if (list == null || list.isEmpty()) {
			return i.get();
		}
		list.forEach(message -> {
			boolean b = this.sendMessage(message);
			if (b) {
				i.getAndIncrement();
			}
		});
		return i.get();
	}

	/**
	 * 定时发送消息
	 * @return 发送成功的数量
	 */
	@Override
	public int sendMessage() {
		AtomicInteger i = new AtomicInteger();
		// Only rows still waiting are picked, and the raw condition rownum < 500 caps each run at
		// 499 rows, so any rows left over wait for the next call.
		List<MessageWmxy> list = list(Wrappers.<MessageWmxy>lambdaQuery().eq(MessageWmxy::getSendStatus,ConstantMessage.MESSAGE_SEND_STATUS_WAIT).apply("rownum < {0}",500));
		if (list != null && !list.isEmpty()) {
			list.forEach(messageWmxy -> {
				boolean b = sendMessage(messageWmxy);
				if (b) {
					i.getAndIncrement();
				}
			});
		}
		return i.get();
	}

	/**
	 * The status is written after a send attempt, and as "2" for a blank title, content or person
	 * number. The other early returns leave it unchanged, so a row still at "0" is picked up
	 * again by each scheduled run.
	 */
	private boolean sendMessage(MessageWmxy message) {

		if (message == null || message.getId() == null) {
			return false;
		}

		// A row already marked as sent is not sent twice, and its status is left as is.
		if (StrUtil.equals(message.getSendStatus(), ConstantMessage.MESSAGE_SEND_STATUS_SUCCESS)) {
			return false;
		}

		//发送标题
		String title = message.getTitle();
		//发送内容
		String content = message.getContent();
		//消息用户
		String personNo = message.getPersonNo();
		//待办链接
		String mobileUrl = message.getMobileUrl();

		// The link is transcoded for the recipient before the fields are checked, so the error log
		// below shows the transcoded form.
		mobileUrl = MessageUrlRsaUtil.transcoding(mobileUrl, personNo);

		if (StrUtil.hasBlank(title, content, personNo)) {
			log.error("title={},content={},personNo={},mobileUrl={}", title, content, personNo, mobileUrl);
			message.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_FAIL);
			this.updateById(message);
			return false;
		}

		// The config is looked up again for every message in a batch.
		JSONObject wmxy = MessageConfigUtils.getJsonObjectByCode("wmxy");

		if (wmxy == null) {
			log.error("请检查第三方服务的完美校园的消息配置是否开启");
			return false;
		}

		//应用名
		String appName = wmxy.getStr("app_name");
		//秘钥
		String aesKey = wmxy.getStr("aes_key");
		//消息图标
		String icon = wmxy.getStr("message_icon");
		//地址
		String jPushUrl = wmxy.getStr("api_jpush_url");
		if (StrUtil.hasBlank(appName, aesKey, icon, jPushUrl)) {
			//秘钥不写入日志，仅显示是否为空
			log.error("appName={},aesKey={},icon={},jPushUrl={}", appName, StrUtil.isBlank(aesKey) ? aesKey : "******", icon, jPushUrl);
			log.error("请检查第三方消息配置的完美校园配置");
			return false;
		}

		// The final argument to the push call is passed as null.
		boolean b = WanXiaoMessageUtils.sendMessageByJpush(appName, aesKey, icon, jPushUrl, title, content, personNo, mobileUrl, null);

		message.setSendStatus(b ? ConstantMessage.MESSAGE_SEND_STATUS_SUCCESS : ConstantMessage.MESSAGE_SEND_STATUS_FAIL);

		updateById(message);

		return b;

		}
	}
