/*
 * Sends WeCom messages through the WxJava client and records the outcome of each one. Records can
 * be sent as a batch of up to 499 waiting rows, by a single id or by an id list. Each path goes
 * through the private sendMessage, which skips rows already sent, marks rows with no personNo as
 * failed, and reads agentId from the "qywx" message configuration. It then sends a text or card
 * message and saves the new status. A separate paging query adds the send-status label for
 * display.
 */
package com.drarara.thirdpart.service.impl;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.drarara.thirdpart.constant.ConstantMessage;
import com.drarara.thirdpart.entity.MessageQywx;
import com.drarara.thirdpart.mapper.MessageQywxMapper;
import com.drarara.thirdpart.service.IMessageQywxService;
import com.drarara.thirdpart.utils.MessageConfigUtils;
import com.drarara.thirdpart.vo.MessageQywxVO;
import com.drarara.wechat.cp.utils.WeChatCpTemplateMessageUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import me.chanjar.weixin.common.error.WxErrorException;
import me.chanjar.weixin.cp.bean.message.WxCpMessageSendResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.mp.basic.BasicServiceImpl;
import org.springblade.system.cache.DictCache;
import org.springframework.stereotype.Service;

@Service
public class MessageQywxServiceImpl extends BasicServiceImpl<MessageQywxMapper, MessageQywx> implements IMessageQywxService {
	private static final Logger log = LoggerFactory.getLogger(MessageQywxServiceImpl.class);
	@Override
	public IPage<MessageQywxVO> selectMessageQywxPage(IPage<MessageQywxVO> page, MessageQywxVO messageQywx) {
		if (StrUtil.isNotBlank(messageQywx.getQueryKey())){
			// Only personNo is trimmed; queryKey is wrapped for LIKE as given.
			messageQywx.setQueryKey("%" + messageQywx.getQueryKey() + "%");
		}
		if (StrUtil.isNotBlank(messageQywx.getPersonNo())){
			messageQywx.setPersonNo("%" + messageQywx.getPersonNo().trim() + "%");
		}
		List<MessageQywxVO> vos = baseMapper.selectMessageQywxPage(page, messageQywx);
		if (vos != null && !vos.isEmpty()) {
			vos.forEach(entity->{
				if (StrUtil.isNotBlank(entity.getSendStatus())){
					//发送状态 0 未发送 1 已发送 2 发送失败
					entity.setSendStatusName(DictCache.getValue("thirdpart_message_send_status",entity.getSendStatus()));
				}
			});
		}
		return page.setRecords(vos);
	}

	/**
	 * 每次最多处理499条
	 * @return 处理成功的数据
	 */
	@Override
	public int sendMessage() {
		AtomicInteger i = new AtomicInteger();
		List<MessageQywx> list = list(Wrappers.<MessageQywx>lambdaQuery()
			.eq(MessageQywx::getSendStatus, ConstantMessage.MESSAGE_SEND_STATUS_WAIT).apply("rownum < {0}",500));
		if (list ==null || list.isEmpty()){
			return i.get();
		}
		list.forEach(entity->{
			boolean b = sendMessage(entity);
			if(b){
				i.getAndIncrement();
			}
		});
		return i.get();
	}

	@Override
	public boolean sendMessage(Long id) {
		if ( id == null){
			return false;
		}
		MessageQywx one = getById(id);
		return sendMessage(one);
	}

	@Override
	public int sendMessage(List<Long> idList) {
		AtomicInteger i = new AtomicInteger();
		if (idList == null || idList.isEmpty()) {
			return i.get();
		}
		List<MessageQywx> list = listByIds(idList);
		if (list == null || list.isEmpty()){
			return i.get();
		}
		list.forEach(message->{
			boolean b = sendMessage(message);
			if(b){
				i.getAndIncrement();
			}
		});
		return i.get();
	}

	private boolean sendMessage(MessageQywx message) {
		if (message == null || message.getId() == null){
			return false;
		}
		// Rows already sent successfully are never sent again; failed or waiting rows go on.
		if (StrUtil.equals(message.getSendStatus(),ConstantMessage.MESSAGE_SEND_STATUS_SUCCESS)){
			return false;
		}
		String title = message.getTitle();
		String content = message.getContent();
		String personNo = message.getPersonNo();
		String mobileUrl = message.getMobileUrl();
		// A blank personNo is stored as failed ("2"), so later batches do not pick it up again.
		if (StrUtil.hasBlank(personNo)){
			log.error("title={},content={},personNo={},mobileUrl={}",title,content,personNo,mobileUrl);
			message.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_FAIL);
			updateById(message);
			return false;
		}
		JSONObject qywxConfig = MessageConfigUtils.getJsonObjectByCode("qywx");
		// With no "qywx" configuration the status is not changed, so waiting rows stay waiting for
		// a later run.
		if (qywxConfig == null){
			log.error("请检查第三方服务的企业微信的消息配置是否开启");
			return false;
		}
		String agentId = qywxConfig.getStr("agentId");
		WxCpMessageSendResult result = null;
		try {
				// A blank mobileUrl sends plain text; otherwise a card message with the title and
				// link is sent.
				if (StrUtil.hasBlank(mobileUrl)){
					result = WeChatCpTemplateMessageUtils.sendTextMessage(Integer.valueOf(agentId), personNo,  content);
				}else {
					result = WeChatCpTemplateMessageUtils.sendTestCardMessage(Integer.valueOf(agentId), personNo, title, mobileUrl, content);
				}
		} catch (WxErrorException e) {
			log.error("企业微信发送消息错误--------------"+e.toString());
		}
		boolean isSuccess = true;
		// Any non-null result counts as sent; the WeCom msgId is kept in remark and the error code
		// and message are only logged.
		if (result != null){
			//发送成功
			message.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_SUCCESS);
			message.setRemark("企业微信返回的消息id="+result.getMsgId());
			log.error("企业微信发送消息错误码--------------"+result.getErrCode());
			log.error("企业微信发送消息错误内容--------------"+result.getErrMsg());
		}else {
			isSuccess = false;
			message.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_FAIL);
		}
		// The new status is saved in both the success and the failure case.
		updateById(message);
		return isSuccess;
	}


}
