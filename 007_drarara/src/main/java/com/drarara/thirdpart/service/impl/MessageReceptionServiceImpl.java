/*
 * Stores incoming message requests, filling in defaults and mobile URLs on save, and hands
 * unhandled ones to MessageHandleUtils for dispatch. Both save paths normalize isHandle and
 * processState before writing, and set mobileUrl from the app key and domain when both resolve.
 * The handleMessage overloads (batch, id list, single id) feed each row into the private
 * handleMessage(MessageReception). That method acts only on rows whose isHandle and processState
 * are both "0". On success it stores isHandle "1" with the processState that MessageHandleUtils
 * returned, which takes the row out of the batch query.
 */
package com.drarara.thirdpart.service.impl;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.drarara.basedata.cache.BaseCache;
import com.drarara.thirdpart.entity.MessageReception;
import com.drarara.thirdpart.mapper.MessageReceptionMapper;
import com.drarara.thirdpart.service.IMessageReceptionService;
import com.drarara.thirdpart.utils.MessageConfigUtils;
import com.drarara.thirdpart.utils.MessageHandleUtils;
import com.drarara.thirdpart.vo.MessageReceptionVO;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.mp.basic.BasicServiceImpl;
import org.springblade.core.secure.utils.AuthUtil;
import org.springblade.core.tool.utils.BeanUtil;
import org.springblade.core.tool.utils.DateUtil;
import org.springblade.system.cache.DictBizCache;
import org.springblade.system.cache.DictCache;
import org.springblade.system.cache.SysCache;
import org.springframework.stereotype.Service;

@Service
public class MessageReceptionServiceImpl extends BasicServiceImpl<MessageReceptionMapper, MessageReception> implements IMessageReceptionService {
	private static final  Logger log = LoggerFactory.getLogger(MessageReceptionServiceImpl.class);

	/**
	 * Query key, person number and send type are trimmed and wrapped in % for substring matching.
	 * Each result row then gets dictionary names for isHandle and processState. Its
	 * comma-separated sendType is also split into an array and resolved to names through
	 * BaseCache.
	 */
	@Override
	public IPage<MessageReceptionVO> selectMessageReceptionPage(IPage<MessageReceptionVO> page, MessageReceptionVO messageReception) {
		if (StrUtil.isNotBlank(messageReception.getQueryKey())) {
			messageReception.setQueryKey("%" + messageReception.getQueryKey().trim() + "%");
		}
		if(StrUtil.isNotBlank(messageReception.getPersonNo())){
			messageReception.setPersonNo("%" + messageReception.getPersonNo().trim() + "%");
		}
		if(StrUtil.isNotBlank(messageReception.getSendType())){
			messageReception.setSendType("%" + messageReception.getSendType().trim() + "%");
		}
		List<MessageReceptionVO> messageReceptionVOS = baseMapper.selectMessageReceptionPage(page,messageReception);
		if (messageReceptionVOS != null && !messageReceptionVOS.isEmpty()) {
			messageReceptionVOS.forEach(vo -> {
				if (StrUtil.isNotBlank(vo.getIsHandle())) {
					vo.setIsHandleName(DictCache.getValue("yes_no", vo.getIsHandle()));
				}
				if (StrUtil.isNotBlank(vo.getProcessState())) {
					vo.setProcessStateName(DictCache.getValue("thirdpart_message_process_state", vo.getProcessState()));
				}
				if(StrUtil.isNotBlank(vo.getSendType())){
					vo.setSendTypeArray(vo.getSendType().split(","));
					vo.setSendTypeName(BaseCache.getDictSysAndBiz("thirdpart_message_config_code",vo.getSendType()));
				}
			});
		}
		return page.setRecords(messageReceptionVOS);
	}

	@Override
	public boolean saveOrUpdateMessageReception(MessageReceptionVO entity) {
		if(StrUtil.isBlank(entity.getIsHandle())){
			entity.setIsHandle("0");
		}
		if(StrUtil.isNotBlank(entity.getPersonNo())){
			int length = entity.getPersonNo().length();
			// A person number list of 2000 or more characters is rejected without saving; 1999
			// characters is accepted.
			if(length >= 2000){
				log.error("personNo长度超出限制 personNo.length()={}",length);
				return false;
			}
		}
		if(StrUtil.isBlank(entity.getProcessState())){
			entity.setProcessState("0");
		}
		// 发送的消息类型，若为空使用所有的消息类型
		if(StrUtil.isNotBlank(entity.getSendType())){
			// Locale.US keeps lower-casing independent of the server's default locale.
			entity.setSendType(entity.getSendType().toLowerCase(Locale.US));
		}else {
			Set<String> messageType = MessageConfigUtils.getMessageType();
			// All configured message types are joined by commas, in the set's iteration order.
			Object[] objects = messageType.toArray();
			String s = StrUtil.join(",", objects);
			entity.setSendType(s);
		}
		// When the array is given, it replaces the sendType set above.
		if(entity.getSendTypeArray() != null && entity.getSendTypeArray().length > 0){
			String s = StrUtil.join(",", new Object[]{entity.getSendTypeArray()}).toLowerCase(Locale.US);
			entity.setSendType(s);
		}
		// 存入域名前缀
		if(StrUtil.isNotBlank(entity.getAddrKeyAPP())){
			String appUrl = DictBizCache.getValue("thirdpart_message_url_app", entity.getAddrKeyAPP().trim());
			String appDomain = SysCache.getParamByKey("APP_ADDR");
			if(!StrUtil.hasBlank(appUrl,appDomain)){
				String appUrl_ = appDomain + "/" + appUrl;
				// Joining can produce runs of slashes, e.g. when the domain ends in "/" and the
				// value starts with "/". Collapsing every run to one slash also turns "://" into
				// ":/", which the next replace restores.
				appUrl_ = appUrl_.replaceAll("/+","/");
				appUrl_ = appUrl_.replaceAll(":/","://");
				entity.setMobileUrl(appUrl_);
			}
		}
		return saveOrUpdate(entity);
	}

	@Override
	public boolean saveBatchMessageReception(List<MessageReceptionVO> list) {
		if(list == null || list.isEmpty()){
			return false;
		}
		List<MessageReception> saveList = new ArrayList<>();
		// Tenant id and app domain are read once and shared by every element.
		String tenantId = AuthUtil.getTenantId();
		String appDomain = SysCache.getParamByKey("APP_ADDR");
		list.forEach(entity->{
			// 默认未被处理
			if(StrUtil.isBlank(entity.getIsHandle())){
				entity.setIsHandle("0");
			}
			// 默认未被处理
			if(StrUtil.isBlank(entity.getProcessState())){
				entity.setProcessState("0");
			}
			if(StrUtil.isBlank(entity.getTenantId())){
				entity.setTenantId(tenantId);
			}
			// A creator of -1 is treated like no creator and replaced by the current user.
			if(entity.getCreateUser() == null || entity.getCreateUser() == -1L){
				entity.setCreateUser(AuthUtil.getUserId());
			}
			if(entity.getCreateTime() == null){
				entity.setCreateTime(DateUtil.now());
			}
			// 存入域名前缀
			if(StrUtil.isNotBlank(entity.getAddrKeyAPP())){
				String appUrl = DictBizCache.getValue("thirdpart_message_url_app", entity.getAddrKeyAPP().trim());
				if(!StrUtil.hasBlank(appUrl,appDomain)){
					String appUrl_ = appDomain + "/" + appUrl;
					appUrl_ = appUrl_.replaceAll("/+","/");
					appUrl_ = appUrl_.replaceAll(":/","://");
					entity.setMobileUrl(appUrl_);
				}
			}
			entity.setIsDeleted(0);
			// BeanUtil.copy builds the entity to save from the view object. A null copy throws
			// NullPointerException, which ends the whole call before saveBatch runs.
			MessageReception messageReception = Objects.requireNonNull(BeanUtil.copy(entity, MessageReception.class));
			saveList.add(messageReception);
		});
		if(saveList.isEmpty()){
			return false;
		}
		return saveBatch(saveList);
	}

	@Override
	public int handleMessage() {
		AtomicInteger i = new AtomicInteger(0);
		// Selects unhandled rows that have either a person number or a class id, so rows with only
		// an org or role id are left out. rownum < 500 caps one run at 499 rows.
		List<MessageReception> list = this.list(Wrappers.<MessageReception>lambdaQuery().eq(MessageReception::getIsHandle,"0")
			.and(w -> w.isNotNull(MessageReception::getPersonNo).or().isNotNull(MessageReception::getClassId))
			.apply("rownum < {0}",500));
		if(list != null  && !list.isEmpty()){
			list.forEach(messageReception->{
				boolean b = handleMessage(messageReception);
				if(b){
					i.getAndIncrement();
				}
			});
			return i.get();
		}
		return i.get();
	}

	@Override
	public int handleMessage(List<Long> idList) {
		AtomicInteger i = new AtomicInteger(0);
		if(idList == null || idList.isEmpty()){
			return i.get();
		}
		List<MessageReception> messageReceptions = this.listByIds(idList);
		if(messageReceptions != null && !messageReceptions.isEmpty()){
			messageReceptions.forEach(messageReception->{
				boolean b = handleMessage(messageReception);
				if(b){
					i.getAndIncrement();
				}
			});
		}
		return i.get();
	}

	@Override
	public boolean handleMessage(Long id) {
		// -1 is treated like a missing id.
		if(id == null || id == -1L){
			return false;
		}
		MessageReception one = this.getById(id);
		return handleMessage(one);
	}

	private boolean handleMessage(MessageReception messageReception) {
		boolean isSuccess = false;
		if(messageReception == null){
			return false;
		}
		if(!StrUtil.equals( messageReception.getIsHandle(),"0")){
			// 已经被处理，不再进行第二次处理
			return false;
		}
		if(!StrUtil.equals( messageReception.getProcessState(),"0")){
			// 只允许初始状态的处理
			return false;
		}
		try{
			// 通知人号
			if(StrUtil.isNotBlank(messageReception.getPersonNo())){
				// A returned processState of "0" leaves the row untouched, so it stays eligible
				// for the next batch run.
				String processState = MessageHandleUtils.handMessage(messageReception);
				if(StrUtil.equals(processState,"0")){
					// 消息处理异常，未发送,结束方法
					return false;
				}
				messageReception.setIsHandle("1");
				messageReception.setProcessState(processState);
				isSuccess = this.updateById(messageReception);
				return isSuccess;
			}
			// 班级id
			if(StrUtil.isNotBlank(messageReception.getClassId())){
				String studentNos = MessageHandleUtils.getStudentNoByClassId(messageReception.getClassId());
				// The class's student numbers are set only for the handMessage call and are
				// cleared again before the update. The stored row therefore keeps its class id
				// without a person number list.
				messageReception.setPersonNo(studentNos);
				String processState = MessageHandleUtils.handMessage(messageReception);
				if(StrUtil.equals(processState,"0")){
					// 消息处理异常，未发送,结束方法
					return false;
				}
				messageReception.setPersonNo(null);
				messageReception.setIsHandle("1");
				messageReception.setProcessState(processState);
				isSuccess = this.updateById(messageReception);
				return isSuccess;
			}
			// 部门编码 || 角色编码
			if(StrUtil.isNotBlank(messageReception.getOrgId()) || StrUtil.isNotBlank(messageReception.getRoleId())) {
				// 暂不处理部门和角色
				return isSuccess;
			}
		}catch (Exception e){
			// An exception anywhere in the try block ends here with false, and this method does
			// not mark the row handled.
			log.error("消息处理失败");
			e.printStackTrace();
		}
		return isSuccess;
	}
}
