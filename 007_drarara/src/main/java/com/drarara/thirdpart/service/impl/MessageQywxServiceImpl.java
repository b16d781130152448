/*
 * Keeps enterprise WeChat message rows and pages through them, with the same send entry points as
 * the portal service. The batch, single-id and id-list overloads each call the private
 * sendMessage(MessageQywx) per row and count the true results. That private method validates the
 * row and loads the "qywx" config but contacts no remote service. Every row that passes its checks
 * is stored with status "2", and false is returned.
 */
package com.drarara.thirdpart.service.impl;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.drarara.thirdpart.entity.MessageQywx;
import com.drarara.thirdpart.mapper.MessageQywxMapper;
import com.drarara.thirdpart.service.IMessageQywxService;
import com.drarara.thirdpart.utils.MessageConfigUtils;
import com.drarara.thirdpart.vo.MessageQywxVO;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.mp.basic.BasicServiceImpl;
import org.springblade.system.cache.DictCache;
import org.springframework.stereotype.Service;

/**
 * 企业微信消息记录表 服务实现类
 *
 */
@Service
public class MessageQywxServiceImpl extends BasicServiceImpl<MessageQywxMapper, MessageQywx> implements IMessageQywxService {
	private static final  Logger log = LoggerFactory.getLogger(MessageQywxServiceImpl.class);

	@Override
	public IPage<MessageQywxVO> selectMessageQywxPage(IPage<MessageQywxVO> page, MessageQywxVO vo) {
		// Filter values are wrapped in % for substring matching, and status names come from the
		// thirdpart_message_send_status dictionary.
		if (StrUtil.isNotBlank(vo.getQueryKey())) {
			vo.setQueryKey("%" + vo.getQueryKey() + "%");
		}
		if(StrUtil.isNotBlank(vo.getPersonNo())){
			vo.setPersonNo("%" + vo.getPersonNo().trim() + "%");
		}
		List<MessageQywxVO> vos = baseMapper.selectMessageQywxPage(page, vo);
		if (vos != null && !vos.isEmpty()) {
			vos.forEach(entity -> {
				if (StrUtil.isNotBlank(entity.getSendStatus())) {
					entity.setSendStatusName(DictCache.getValue("thirdpart_message_send_status", entity.getSendStatus()));
				}
			});
		}
		return page.setRecords(vos);
	}

	/**
	 * 单次发送
	 */
	@Override
	public int sendMessage() {
		AtomicInteger i = new AtomicInteger();
		// At most 499 rows with status "0" are taken per run, because rownum < 500 is applied as
		// raw SQL.
		List<MessageQywx> list = this.list(Wrappers.<MessageQywx>lambdaQuery().eq(MessageQywx::getSendStatus,"0").apply("rownum < {0}",500));
		if(list != null  && !list.isEmpty()){
			list.forEach(entity->{
				boolean b = sendMessage(entity);
				if(b){
					i.getAndIncrement();
				}
			});
			return i.get();
		}
		return i.get();
	}

	@Override
	public boolean sendMessage(Long id) {
		if(id == null){
			return false;
		}
		// getById yields null for an unknown id, and the private overload returns false for null.
		MessageQywx one = this.getById(id);
		return sendMessage(one);
	}

	@Override
	public int sendMessage(List<Long> idList) {
		AtomicInteger i = new AtomicInteger();
		if(idList == null || idList.isEmpty()){
			return i.get();
		}
		// Only rows that were found are processed. The count is of true results, which the private
		// overload does not return, so it stays 0.
		List<MessageQywx> list = this.listByIds(idList);
		if(list != null  && !list.isEmpty()){
			list.forEach(message->{
				boolean b = sendMessage(message);
				if(b){
					i.getAndIncrement();
				}
			});
			return i.get();
		}
		return i.get();
	}

	private boolean sendMessage(MessageQywx message){
		if( message == null || message.getId() == null){
			return false;
		}
		// Rows at status "1" are left alone, so a repeated call cannot overwrite them.
		if(StrUtil.equals(message.getSendStatus(),"1")){
			return false;
		}
		String title = message.getTitle();
		String content = message.getContent();
		String personNo = message.getPersonNo();
		String mobileUrl = message.getMobileUrl();
		// Blank fields are stored as failed ("2"), so later runs do not pick the row up again.
		if(StrUtil.hasBlank(title,content,personNo)){
			log.error("title={},content={},personNo={},mobileUrl={}",title,content,personNo,mobileUrl);
			message.setSendStatus("2");
			this.updateById(message);
			return false;

		}
		// 获取企业微信发送消息的基础配置
		JSONObject platformConfig = MessageConfigUtils.getJsonObjectByCode("qywx");
		// A missing config returns before any update, so the row keeps status "0" and remains in
		// the batch query.
		if(platformConfig == null){
			log.error("请检查第三方服务的v6门户的消息配置是否开启");
			return false;
		}
		// 企业微信消息发送尚未实现，消息标记为发送失败
		String poaServerUrl = platformConfig.getStr("poa_server_url");
		boolean isSuccess = false;
		message.setSendStatus("1");
		message.setSendStatus("2");
		this.updateById(message);
		return isSuccess;
	}
}
