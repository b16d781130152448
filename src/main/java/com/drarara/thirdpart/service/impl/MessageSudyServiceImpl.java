/*
 * Lists stored messages page by page and sends them to an external messaging web service,
 * recording each result back on its row. The paged query turns the text filters into LIKE
 * patterns, runs the mapper query, then adds a readable label for each send status. All three
 * public sendMessage overloads pass each record to the private sendMessage(MessageSudy). That
 * method checks the record and the "sudy" configuration, builds the message and a token, calls the
 * remote port and saves the new status with updateById. The batch overloads count only successful
 * sends.
 */
package com.drarara.thirdpart.service.impl;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;

import com.alibaba.fastjson.JSONArray;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.constant.ConstantMessage;
import com.drarara.thirdpart.entity.MessageSudy;
import com.drarara.thirdpart.mapper.MessageSudyMapper;
import com.drarara.thirdpart.service.IMessageSudyService;
import com.drarara.thirdpart.utils.MessageConfigUtils;
import com.drarara.thirdpart.vo.MessageSudyVO;
import com.sudytech.ucp.serv.MessageSender;
import com.sudytech.ucp.serv.client.Address;
import com.sudytech.ucp.serv.client.Message;
import com.sudytech.ucp.serv.client.MessageProperties;
import com.sudytech.ucp.serv.client.MessagePropertiesEntry;
import com.sudytech.ucp.serv.client.SendResult;
import com.sudytech.ucp.serv.client.UcpWebServ_PortType;
import com.sudytech.ucp.ws.util.TokenBuilder;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.mp.basic.BasicServiceImpl;
import org.springblade.system.cache.DictCache;
import org.springframework.stereotype.Service;

/**
 * 微校消息服务实现类
 */
@Service
public class MessageSudyServiceImpl extends BasicServiceImpl<MessageSudyMapper, MessageSudy> implements IMessageSudyService {
	private static final Logger log = LoggerFactory.getLogger(MessageSudyServiceImpl.class);
	@Override
	public IPage<MessageSudyVO> selectMessagePage(IPage<MessageSudyVO> page, MessageSudyVO vo) {
		// This changes the caller's vo in place, so "abc" becomes "%abc%". Only personNo is
		// trimmed before it is wrapped.
		if(StrUtil.isNotBlank(vo.getQueryKey())){
			vo.setQueryKey("%"+vo.getQueryKey()+"%");
		}
		if(StrUtil.isNotBlank(vo.getPersonNo())){
			vo.setPersonNo("%"+vo.getPersonNo().trim()+"%");
		}
		List<MessageSudyVO> vos = baseMapper.selectMessagePage(page, vo);
		if(vos!=null&&!vos.isEmpty()){
			vos.forEach(entity ->{
				if(StrUtil.isNotBlank(entity.getSendStatus())){
					// Looks up the label in the thirdpart_message_send_status dictionary. A row
					// with a blank status gets no label.
					entity.setSendStatusName(DictCache.getValue("thirdpart_message_send_status", entity.getSendStatus()));
				}
			});
		}
		return page.setRecords(vos);
	}

	@Override
	public int sendMessage() {
		// An AtomicInteger is used because the forEach lambda cannot change a plain local int.
		AtomicInteger i = new AtomicInteger();
		// Selects only pending rows, and the raw rownum < 500 condition returns at most 499 of
		// them per call.
		List<MessageSudy> list = list(new LambdaQueryWrapper<MessageSudy>().eq(MessageSudy::getSendStatus, ConstantMessage.MESSAGE_SEND_STATUS_WAIT).apply("rownum < {0}", 500));
		if(list==null||list.isEmpty()) {
			return i.get();
		}
		list.forEach(entity ->{
			boolean b = sendMessage(entity);
			if(b) {
				i.getAndIncrement();
			}
		});
		return i.get();
	}

	@Override
	public boolean sendMessage(Long id) {
		if(id==null) {
			return false;
		}
		// An unknown id gives null, which the private overload treats as a failure without
		// updating anything.
		MessageSudy one = getById(id);
		return sendMessage(one);
	}

	@Override
	public int sendMessage(List<Long> idList){
		AtomicInteger i = new AtomicInteger();
		if(idList==null||idList.isEmpty()) {
			return i.get();
		}
		// Ids with no matching row are left out, so the count covers only rows found and sent.
		List<MessageSudy> list = listByIds(idList);
		if(list==null||list.isEmpty()) {
			return i.get();
		}
		list.forEach(message ->{
			boolean b = sendMessage(message);
			if(b) {
				i.getAndIncrement();
			}
		});
		return i.get();
	}

	/**
	 * Rows already marked successful are skipped and left unchanged. Blank fields mark the row as
	 * failed, but missing configuration returns without saving a status.
	 */
	private boolean sendMessage(MessageSudy mes) {
		boolean isSuccess = false;
		if(mes==null||mes.getId()==null){
			return false;
		}
		if(StrUtil.equals(mes.getSendStatus(), ConstantMessage.MESSAGE_SEND_STATUS_SUCCESS)){
			return false;
		}
		String title = mes.getTitle();
		String content = mes.getContent();
		String personNo = mes.getPersonNo();
		String mesType = mes.getRemark();
		String[] person = {personNo};
		JSONArray jsonArray = (JSONArray) JSONArray.toJSON(person);
		jsonArray.toString();
		if(StrUtil.hasBlank(title, content, personNo)){
			log.error("title={},content={},personNo={}",title, content, personNo);
			mes.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_FAIL);
			this.updateById(mes);
			return false;
		}
		JSONObject sudy = MessageConfigUtils.getJsonObjectByCode("sudy");
		if(sudy==null){
			log.error("请检查第三方服务的微校的消息配置是否开启");
			return false;
		}
		String appId = sudy.getStr("appId");
		String privateKey = sudy.getStr("privateKey");
		String wsUrl = sudy.getStr("wsUrl");
		// A missing or non-numeric boxId throws here, outside the try block, so the exception
		// leaves this method and the caller's loop.
		int boxId = Integer.valueOf(sudy.getStr("boxId"));
		log.info("appId-----------------------"+appId);
		// The key is masked in the log unless it is blank.
		log.info("privateKey-----------------------"+(StrUtil.isBlank(privateKey) ? privateKey : "******"));
		log.info("wsUrl-----------------------"+wsUrl);
		log.info("boxId-----------------------"+boxId);
		int[] channels = {4};
		if(StrUtil.hasBlank(appId)){
			log.error("请检查第三方服务的消息配置appId={}", appId);
			return false;
		}
		if(StrUtil.hasBlank(privateKey)){
			log.error("请检查第三方服务的消息配置privateKey={}", privateKey);
			return false;
		}
		if(StrUtil.hasBlank(wsUrl)){
			log.error("请检查第三方服务的消息配置wsUrl={}", wsUrl);
			return false;
		}
		// The recipient login is the person number repeated in brackets, so "2021001" becomes
		// "2021001(2021001)".
		String loginName = personNo+"("+personNo+")";
		Address to = new Address(loginName, "uc_ux");
		Address[] tos = {to};
		try{
			if(StrUtil.isBlank(mesType)) {
				mesType = "考勤通知";
			}
			// If the remark is blank, "考勤通知" is used, so "hello" becomes
			// "\n通知类型：考勤通知\n通知内容：hello\n".
			content = "\n通知类型：" + mesType + "\n通知内容：" + content + "\n";
			Message message = builder(tos, false, title, content);
			// A new token is built from appId and privateKey for every message.
			TokenBuilder tokenBuilder = new TokenBuilder(appId, privateKey);
			String token = tokenBuilder.buildToken().toString();
			UcpWebServ_PortType portType = new MessageSender(wsUrl).loadUcpClient();
			SendResult sendResult = portType.sendMessage(boxId, message, channels, true, null, token);
			System.out.println("result="+sendResult.isSucceeded()+",msgId="+sendResult.getMessageId()+",msg="+sendResult.getErrorInfo());
			isSuccess = sendResult.isSucceeded();
			if(isSuccess){
				mes.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_SUCCESS);
				// On success the remark, which was read earlier as the message type, is replaced
				// with the remote message id and the error info.
				mes.setRemark("msgId="+sendResult.getMessageId()+",msg="+sendResult.getErrorInfo());
			}
		}catch(Exception e){
			// Any exception is only logged here, so it ends up as a failed status below.
			log.error("e-------", e);
		}
		// Failures are saved too, which keeps them out of the next pending-only batch.
		if(!isSuccess){
			mes.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_FAIL);
		}
		updateById(mes);
		return isSuccess;
	}
	/**
	 * Builds a type-1 message with the recipients, subject and content, plus one property entry
	 * keyed smsSignature.
	 */
	private Message builder(Address[] to, boolean useNoticeTemplate, String title, String content) {
		Message message = new Message();
		message.setTo(to);
		//标题
		message.setSubject(title);
		//内容
		message.setContent(content);
		message.setMsgType(1);
		//具体发送类型放这里,可以发多种
		MessagePropertiesEntry signature = buildProperty("smsSignature", "");
		MessagePropertiesEntry[] entrys = { signature };
		message.setProperties(new MessageProperties(entrys));
		return message;
	}
	private MessagePropertiesEntry buildProperty(String key, String value) {
		return new MessagePropertiesEntry(key, value);
	}
}
