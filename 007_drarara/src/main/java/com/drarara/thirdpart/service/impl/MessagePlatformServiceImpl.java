/*
 * Sends stored portal message rows to an external messaging service and lists them by page. The
 * batch, single-id and id-list sendMessage overloads each pass every row to the private
 * sendMessage(MessagePlatform). That method reads the row, loads the "platform_v6" config, builds
 * a SendMessageDTO and writes the outcome back as sendStatus. The batch run picks up rows with
 * status "0". A successful send stores "1" and a failed one "2", so the batch keeps attempting a
 * row until it leaves "0".
 */
package com.drarara.thirdpart.service.impl;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.drarara.thirdpart.dto.SendMessageDTO;
import com.drarara.thirdpart.dto.SendMessageDataDTO;
import com.drarara.thirdpart.entity.MessagePlatform;
import com.drarara.thirdpart.mapper.MessagePlatformMapper;
import com.drarara.thirdpart.service.IMessagePlatformService;
import com.drarara.thirdpart.utils.MessageConfigUtils;
import com.drarara.thirdpart.utils.MessageUrlRsaUtil;
import com.drarara.thirdpart.utils.SendPlatFromMessageUtils;
import com.drarara.thirdpart.vo.MessagePlatformVO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.mp.basic.BasicServiceImpl;
import org.springblade.system.cache.DictCache;
import org.springframework.stereotype.Service;

/**
 * 门户消息记录表 服务实现类
 *
 */
@Service
public class MessagePlatformServiceImpl extends BasicServiceImpl<MessagePlatformMapper, MessagePlatform> implements IMessagePlatformService {
	private static final  Logger log = LoggerFactory.getLogger(MessagePlatformServiceImpl.class);

	/**
	 * Wraps the filter values in % so the mapper can match them as substrings, e.g. personNo "
	 * 1001 " becomes "%1001%"; only personNo is trimmed. Each returned row then gets a status
	 * display name from the thirdpart_message_send_status dictionary.
	 */
	@Override
	public IPage<MessagePlatformVO> selectMessagePlatformPage(IPage<MessagePlatformVO> page, MessagePlatformVO vo) {
		if (StrUtil.isNotBlank(vo.getQueryKey())) {
			vo.setQueryKey("%" + vo.getQueryKey() + "%");
		}
		if(StrUtil.isNotBlank(vo.getPersonNo())){
			vo.setPersonNo("%" + vo.getPersonNo().trim() + "%");
		}
		List<MessagePlatformVO> vos = baseMapper.selectMessagePlatformPage(page, vo);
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
		// The condition is raw SQL on Oracle's rownum, so "rownum < 500" limits one run to at most
		// 499 pending rows and later runs take the rest. The counter is an AtomicInteger because
		// the lambda cannot reassign a local int.
		List<MessagePlatform> list = this.list(Wrappers.<MessagePlatform>lambdaQuery().eq(MessagePlatform::getSendStatus,"0").apply("rownum < {0}",500));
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
		// A missing row gives null here, which the private overload turns into false.
		MessagePlatform one = this.getById(id);
		return sendMessage(one);
	}

	@Override
	public int sendMessage(List<Long> idList) {
		AtomicInteger i = new AtomicInteger();
		if(idList == null || idList.isEmpty()){
			return i.get();
		}
		// The result counts only rows whose send succeeded; ids with no row are simply absent from
		// the list.
		List<MessagePlatform> list = this.listByIds(idList);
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

	/**
	 * Returns true only when the remote call yields a send id. Rows already at "1" are skipped, so
	 * a repeated call never sends them twice.
	 */
	private boolean sendMessage(MessagePlatform message){
		if( message == null || message.getId() == null){
			return false;
		}
		if(StrUtil.equals(message.getSendStatus(),"1")){
			return false;
		}
		String title = message.getTitle();
		String content = message.getContent();
		String personNo = message.getPersonNo();
		String mobileUrl = message.getMobileUrl();
		mobileUrl = MessageUrlRsaUtil.transcoding(mobileUrl, personNo);
		// A blank title, content or person number stores "2", so the batch query no longer
		// picks the row up.
		if(StrUtil.hasBlank(title,content,personNo)){
			log.error("title={},content={},personNo={},mobileUrl={}",title,content,personNo,mobileUrl);
			message.setSendStatus("2");
			this.updateById(message);
			return false;
		}
		// 获取v6发送消息的基础配置
		JSONObject platformConfig = MessageConfigUtils.getJsonObjectByCode("platform_v6");
		// Returning here leaves the row's status unchanged, so while the config is absent the
		// batch keeps selecting the same rows.
		if(platformConfig == null){
			log.error("请检查第三方服务的v6门户的消息配置是否开启");
			return false;
		}
		String poaServerUrl = platformConfig.getStr("poa_server_url");
		String clientId = platformConfig.getStr("poa_client_id");
		String clientSecret = platformConfig.getStr("poa_client_secret");
		String messageAppId = platformConfig.getStr("message_app_id");
		String scope = platformConfig.getStr("scope");
		String messageTypeCode = platformConfig.getStr("message_type_code");
		String paramVariable = platformConfig.getStr("param_variable");
		String sendTypes = platformConfig.getStr("send_types");
		if(StrUtil.hasBlank(poaServerUrl,clientId,clientSecret,messageAppId,scope,messageTypeCode,sendTypes,paramVariable)){
			// 密钥不写入日志，只标明是否已配置
			log.error("poaServerUrl={}, clientId={}, clientSecret={}, messageAppId={},scope={},messageTypeCode={},sendTypes={},paramVariable={}",poaServerUrl, clientId, StrUtil.isBlank(clientSecret) ? clientSecret : "******", messageAppId,scope,messageTypeCode,sendTypes,paramVariable);
			log.error("请检查第三方服务的v6门户的消息配置");
			return false;
		}
		SendMessageDTO sendMessageDTO = new SendMessageDTO();
		sendMessageDTO.setAppId(messageAppId);
		sendMessageDTO.setMessageTypeCode(messageTypeCode);
		sendMessageDTO.setToPersons(personNo);
		// send_types is a comma list, so "a,b" becomes two send types. The content goes into the
		// parameter map under the key named by param_variable.
		String[] split = sendTypes.split(",");
		sendMessageDTO.setSendType(split);
		SendMessageDataDTO sendMessageDataDTO = new SendMessageDataDTO();
		sendMessageDataDTO.setTitle(title);
		sendMessageDataDTO.setFilesUrl(mobileUrl);
		Map<String, String> map = new HashMap<>();
		map.put(paramVariable,content);
		sendMessageDataDTO.setParamValueJson(map);
		sendMessageDTO.setData(sendMessageDataDTO);
		//发送消息
		String sendId = SendPlatFromMessageUtils.getSendIdBySendMessage(poaServerUrl, clientId, clientSecret, scope, sendMessageDTO);
		// A blank send id stores "2", which takes the row out of the batch query. On success the
		// remote id is recorded in remark.
		if (StrUtil.isNotBlank(sendId)) {
			message.setSendStatus("1");
			message.setRemark("门户发送的消息id=" + sendId);
			this.updateById(message);
			return true;
		} else {
			message.setSendStatus("2");
			this.updateById(message);
			return false;
		}
	}
}
