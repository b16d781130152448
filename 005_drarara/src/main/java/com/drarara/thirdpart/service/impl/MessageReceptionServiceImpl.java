/*
 * Manages queued outgoing messages: it lists them with readable labels, stores single or batch
 * records with defaults and a built mobile link, and later sends pending ones. The public
 * handleMessage and handleMessageShort entry points pick rows by id, by id list or as a batch of
 * up to 499 unhandled rows with a personNo or classId. Each row goes to a private worker that
 * checks that isHandle and processState are both "0" and calls MessageHandleUtils. A row is marked
 * handled only when that call returns a state other than "0"; otherwise it stays pending for the
 * next run.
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
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.mp.basic.BasicServiceImpl;
import org.springblade.core.secure.utils.AuthUtil;
import org.springblade.core.tool.utils.BeanUtil;
import org.springblade.core.tool.utils.CollectionUtil;
import org.springblade.core.tool.utils.DateUtil;
import org.springblade.system.cache.DictBizCache;
import org.springblade.system.cache.DictCache;
import org.springblade.system.cache.SysCache;
import org.springframework.stereotype.Service;

@Service
public class MessageReceptionServiceImpl extends BasicServiceImpl<MessageReceptionMapper, MessageReception> implements IMessageReceptionService {
	private static final Logger log = LoggerFactory.getLogger(MessageReceptionServiceImpl.class);

	@Override
	public IPage<MessageReceptionVO> selectMessageReceptionPage(IPage<MessageReceptionVO> page, MessageReceptionVO messageReception) {
		// Wraps each non-blank filter in % for a LIKE match, changing the caller's VO in place;
		// for example " 2021 " becomes "%2021%".
		if(StrUtil.isNotBlank(messageReception.getQueryKey())){
			messageReception.setQueryKey("%"+messageReception.getQueryKey().trim()+"%");
		}
		if(StrUtil.isNotBlank(messageReception.getPersonNo())){
			messageReception.setPersonNo("%"+messageReception.getPersonNo().trim()+"%");
		}
		if (StrUtil.isNotBlank(messageReception.getSendType())){
			messageReception.setSendType("%"+messageReception.getSendType().trim()+"%");
		}
		// The mapper fills the page's paging data; the returned rows are then labelled and set
		// back as the page's records.
		List<MessageReceptionVO> messageReceptionVOS = baseMapper.selectMessageReceptionPage(page, messageReception);
		if (messageReceptionVOS != null && !messageReceptionVOS.isEmpty()){
			messageReceptionVOS.forEach(vo->{
				//是否处理 0 未处理 1 已处理
				if (StrUtil.isNotBlank(vo.getIsHandle())){
					vo.setIsHandleName(DictCache.getValue("yes_no",vo.getIsHandle()));
				}
				//消息推送状态 0 未发送 1 已发送 2 发送失败 3 无法发送
				if (StrUtil.isNotBlank(vo.getProcessState())){
					vo.setProcessStateName(DictCache.getValue("thirdpart_message_process_state",vo.getProcessState()));
				}
				if (StrUtil.isNotBlank(vo.getSendType())){
					// The split array lets the client show each channel on its own, while the name
					// lookup gets the whole comma list, such as "qywx,duanxin".
					vo.setSendTypeArray(vo.getSendType().split(","));
					vo.setSendTypeName(BaseCache.getDictSysAndBiz("thirdpart_message_config_code",vo.getSendType()));
				}

			});
		}
		return page.setRecords(messageReceptionVOS);
	}

	@Override
	public boolean saveOrUpdateMessageReception(MessageReceptionVO entity) {
		//是否处理 0 未处理 1 已处理
		if (StrUtil.isBlank(entity.getIsHandle())){
			// New records default to unhandled ("0") and not sent ("0"), the only state the send
			// workers accept.
			entity.setIsHandle("0");
		}
		if (StrUtil.isNotBlank(entity.getPersonNo())){
			int length = entity.getPersonNo().length();
			// Rejects the record without saving once personNo reaches 2000 characters: 1999 is
			// accepted, 2000 is refused.
			if (length>=2000){
				log.error("personNo长度超出限制 personNo.length()={}",length);
				return false;
			}
		}
		//消息推送状态 0 未发送 1 已发送 2 发送失败 3 无法发送
		if (StrUtil.isBlank(entity.getProcessState())){
			entity.setProcessState("0");
		}
		if (StrUtil.isNotBlank(entity.getSendType())){
			entity.setSendType(entity.getSendType().toLowerCase(Locale.US));
		}else {
			// With no sendType given, the record targets every configured message type, joined by
			// commas in the set's iteration order.
			Set<String> messageType = MessageConfigUtils.getMessageType();
			Object[] objects = messageType.toArray();
			entity.setSendType(StrUtil.join(",",objects));
		}
		String appUrl_;
		// A non-empty sendTypeArray replaces the sendType set just above, so the array wins over
		// the string field.
		if (entity.getSendTypeArray() != null&& entity.getSendTypeArray().length > 0){
			entity.setSendType(StrUtil.join(",",new Object[]{entity.getSendTypeArray()}).toLowerCase(Locale.US));
		}
		// Builds the link only when no mobileUrl was given and both the dictionary path for
		// addrKeyAPP and the APP_ADDR parameter are non-blank; otherwise mobileUrl stays as it
		// was.
		if (StrUtil.isNotBlank(entity.getAddrKeyAPP()) && StrUtil.isBlank(entity.getMobileUrl())){
			String appUrl = DictBizCache.getValue("thirdpart_message_url_app", entity.getAddrKeyAPP().trim());
			String appDomain = SysCache.getParamByKey("APP_ADDR");
			if (!StrUtil.hasBlank(appUrl,appDomain)){
				appUrl_ = appDomain+"/"+appUrl;
				appUrl_ = appUrl_.replaceAll("/+", "/");
				appUrl_ = appUrl_.replaceAll(":/", "://");
				entity.setMobileUrl(appUrl_);
			}
		}
		if (StrUtil.isNotBlank(entity.getMobileUrl())){
			appUrl_ = entity.getMobileUrl();
			// Turns HTML-escaped "&amp;" back into "&" so query strings work.
			appUrl_ = appUrl_.replaceAll("&amp;", "&");
			entity.setMobileUrl(appUrl_);
		}

		return saveOrUpdate(entity);
	}

	@Override
	public boolean saveBatchMessageReception(List<MessageReceptionVO> list) {
		if (list == null || list.isEmpty()){
			return false;
		}
		List<MessageReception> saveList = new ArrayList<>();
		// The tenant and the APP_ADDR domain are read once for the whole batch and used for each
		// entry that lacks them.
		String tenantId = AuthUtil.getTenantId();
		String appDomain = SysCache.getParamByKey("APP_ADDR");
		list.forEach(entity->{
			//是否处理 0 未处理 1 已处理
			if (StrUtil.isBlank(entity.getIsHandle())){
				entity.setIsHandle("0");
			}
			//消息推送状态 0 未发送 1 已发送 2 发送失败 3 无法发送
			if (StrUtil.isBlank(entity.getProcessState())){
				entity.setProcessState("0");
			}
			if (StrUtil.isBlank(entity.getTenantId())){
				entity.setTenantId(tenantId);
			}
			// A createUser of -1 is treated the same as unset and is replaced by the current user.
			if (entity.getCreateUser() == null || entity.getCreateUser() == -1L){
				entity.setCreateUser(AuthUtil.getUserId());
			}
			if (entity.getCreateTime() == null){
				entity.setCreateTime(DateUtil.now());
			}
			// Same link building and &amp; unescaping as in saveOrUpdateMessageReception, done per
			// entry.
			if (StrUtil.isNotBlank(entity.getAddrKeyAPP()) && StrUtil.isBlank(entity.getMobileUrl())){
				String appUrl = DictBizCache.getValue("thirdpart_message_url_app", entity.getAddrKeyAPP().trim());
				if (!StrUtil.hasBlank(appUrl,appDomain)){
					String appUrl_ = appDomain+"/"+appUrl;
					appUrl_ = appUrl_.replaceAll("/+", "/");
					appUrl_ = appUrl_.replaceAll(":/", "://");
					entity.setMobileUrl(appUrl_);
				}
			}
			if (StrUtil.isNotBlank(entity.getMobileUrl())){
				String appUrl_ = entity.getMobileUrl();
				appUrl_ = appUrl_.replaceAll("&amp;", "&");
				entity.setMobileUrl(appUrl_);
			}
			// Each row is saved as not deleted, whatever the incoming VO had.
			entity.setIsDeleted(0);
			MessageReception messageReception = BeanUtil.copy(entity, MessageReception.class);
			// If the copy comes back null, this throws and the whole batch is abandoned before
			// anything is saved.
			saveList.add(Objects.requireNonNull(messageReception));
		});
		if(saveList.isEmpty()){
			return false;
		}
		return saveBatch(saveList);
	}

	@Override
	public int handleMessage() {
		AtomicInteger i = new AtomicInteger(0);
		// Selects unhandled rows that have a personNo or a classId; "rownum < 500" limits the
		// batch to at most 499 rows.
		List<MessageReception> list = list(Wrappers.<MessageReception>lambdaQuery()
			.eq(MessageReception::getIsHandle, "0")
			.and(w -> w.isNotNull(MessageReception::getPersonNo).or().isNotNull(MessageReception::getClassId))
			.apply("rownum < {0}", 500));
		if (list == null || list.isEmpty()){
			return i.get();
		}
		list.forEach(messageReception->{
			// Rows are sent one by one; the count covers only rows whose state was changed and
			// saved.
			boolean b = handleMessage(messageReception);
			if(b){
				i.getAndIncrement();
			}
		});
		return i.get();
	}

	@Override
	public int handleMessage(List<Long> idList) {
		AtomicInteger i = new AtomicInteger(0);
		if (idList == null || idList.isEmpty()) {
			return i.get();
		}
		List<MessageReception> messageReceptions = listByIds(idList);
		if (messageReceptions == null || messageReceptions.isEmpty()) {
			return i.get();
		}
		messageReceptions.forEach(messageReception -> {
			boolean b = handleMessage(messageReception);
			if(b){
				i.getAndIncrement();
			}
		});
		return i.get();
	}

	@Override
	public boolean handleMessage(Long id) {
		// -1 is treated like a missing id.
		if (id == null || id == -1L){
			return false;
		}
		MessageReception one = getById(id);
		return handleMessage(one);
	}

	/**
	 * 处理信息
	 * @param messageReception
	 */
	private boolean handleMessage(MessageReception messageReception) {
		// Shared gate for the public handleMessage methods: only a record that is still unhandled
		// and not yet sent goes on, so a second call for a row already processed returns false.
		boolean isSuccess = false;
		if (messageReception == null ){
			return false;
		}
		if (!StrUtil.equals(messageReception.getIsHandle(),"0")){
			return false;
		}
		//消息推送状态 0 未发送 1 已发送 2 发送失败 3 无法发送
		if (!StrUtil.equals(messageReception.getProcessState(),"0")){
			return false;
		}
		try {
			if (StrUtil.isNotBlank(messageReception.getPersonNo())){
				//有学号的话，直接发送就可以了
				String processState = MessageHandleUtils.handMessage(messageReception);
				// A returned state of "0" means nothing was sent; the row is left unchanged, so it
				// remains pending and can be picked up again.
				if (StrUtil.equals(processState,"0")){
					return false;
				}
				messageReception.setIsHandle("1");
				messageReception.setProcessState(processState);
				isSuccess = updateById(messageReception);
				return isSuccess;
			}
			if (StrUtil.isNotBlank(messageReception.getClassId())){
				//班级id不为空的情况
				//根据班级id查询学号
				String studentNos = MessageHandleUtils.getStudentNoByClassId(messageReception.getClassId());
				// The looked-up student numbers are put on the entity only for the send call and
				// cleared before the update.
				messageReception.setPersonNo(studentNos);
				String processState = MessageHandleUtils.handMessage(messageReception);
				if (StrUtil.equals(processState,"0")){
					return false;
				}
				messageReception.setPersonNo(null);
				messageReception.setIsHandle("1");
				messageReception.setProcessState(processState);
				isSuccess = updateById(messageReception);
				return isSuccess;
			}
			// Rows with only orgId or roleId return false without saving; the batch queries leave
			// them out, so they do not fill every batch.
			if (StrUtil.isNotBlank(messageReception.getOrgId()) || StrUtil.isNotBlank(messageReception.getRoleId())){
				//按学院或角色发送暂未处理
				return isSuccess;
			}
		} catch (Exception e) {
			// Any exception is logged and the method returns false without updating the row, so it
			// stays pending.
			log.error("消息处理失败");
			e.printStackTrace();
		}
		return isSuccess;
	}



	/**
	 * 专门给短信处理的
	 * @return 处理成功的数量
	 */
	@Override
	public int handleMessageShort() {
		AtomicInteger i = new AtomicInteger(0);
		// Same selection as handleMessage, limited to rows whose sendType contains "duanxin" in
		// SQL.
		List<MessageReception> list = list(Wrappers.<MessageReception>lambdaQuery()
			.eq(MessageReception::getIsHandle, "0")
			.and(w -> w.isNotNull(MessageReception::getPersonNo).or().isNotNull(MessageReception::getClassId))
			.like(MessageReception::getSendType, "duanxin").apply("rownum < {0}", 500));

		if (CollectionUtil.isNotEmpty(list)) {
			// Runs the "duanxin" check again in Java on the returned rows before they are
			// processed.
			list = list.stream().filter(m->m.getSendType().contains("duanxin")).collect(Collectors.toList());
		}
		if (list == null || list.isEmpty()){
			return i.get();
		}
		list.forEach(messageReception->{
			boolean b = handleMessageShort(messageReception);
			if(b){
				i.getAndIncrement();
			}
		});
		return i.get();
	}

	private boolean handleMessageShort(MessageReception messageReception) {
		// Same gate and state handling as the private handleMessage, but it sends through
		// handMessageShort and has no orgId or roleId branch; rows with neither personNo nor
		// classId return false.
		boolean isSuccess = false;
		if (messageReception == null ){
			return false;
		}
		if (!StrUtil.equals(messageReception.getIsHandle(),"0")){
			return false;
		}
		//消息推送状态 0 未发送 1 已发送 2 发送失败 3 无法发送
		if (!StrUtil.equals(messageReception.getProcessState(),"0")){
			return false;
		}
		try {
			if (StrUtil.isNotBlank(messageReception.getPersonNo())){
				//有学号的话，直接发送就可以了
				String processState = MessageHandleUtils.handMessageShort(messageReception);
				if (StrUtil.equals(processState,"0")){
					return false;
				}
				messageReception.setIsHandle("1");
				messageReception.setProcessState(processState);
				isSuccess = updateById(messageReception);
				return isSuccess;
			}
			if (StrUtil.isNotBlank(messageReception.getClassId())){
				//班级id不为空的情况
				//根据班级id查询学号
				String studentNos = MessageHandleUtils.getStudentNoByClassId(messageReception.getClassId());
				messageReception.setPersonNo(studentNos);
				String processState = MessageHandleUtils.handMessageShort(messageReception);
				if (StrUtil.equals(processState,"0")){
					return false;
				}
				messageReception.setPersonNo(null);
				messageReception.setIsHandle("1");
				messageReception.setProcessState(processState);
				isSuccess = updateById(messageReception);
				return isSuccess;
			}
		} catch (Exception e) {
			log.error("消息处理失败");
			e.printStackTrace();
		}
		return isSuccess;
	}

}
