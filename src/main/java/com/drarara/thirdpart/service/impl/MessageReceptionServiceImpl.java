/*
 * Stores message-recipient rows and moves them through sending. The page query turns filters into
 * LIKE patterns and adds dictionary names to each result. The single and batch save paths fill
 * defaults, normalize sendType, and build mobile and PC links from dictionary keys plus domain
 * parameters before writing. Handling starts from a scan, an id list or one id, and each row goes
 * to a private worker that sends it through MessageHandleUtils and updates it. Rows carry their
 * state in isHandle and processState: the workers accept only "0" with the wait constant, and on
 * success they set isHandle to "1" with the returned state.
 */
package com.drarara.thirdpart.service.impl;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.basedata.cache.BaseCache;
import com.drarara.thirdpart.constant.ConstantMessage;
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

/**
 * 消息接收者记录 服务实现类
 *
 */
@Service
public class MessageReceptionServiceImpl extends BasicServiceImpl<MessageReceptionMapper, MessageReception> implements IMessageReceptionService {
	private static final Logger log = LoggerFactory.getLogger(MessageReceptionServiceImpl.class);
	@Override
	public IPage<MessageReceptionVO> selectMessageReceptionPage(IPage<MessageReceptionVO> page, MessageReceptionVO messageReception) {
		if(StrUtil.isNotBlank(messageReception.getQueryKey())) {
			messageReception.setQueryKey("%"+messageReception.getQueryKey().trim()+"%");
		}
		if(StrUtil.isNotBlank(messageReception.getPersonNo())) {
			messageReception.setPersonNo("%"+messageReception.getPersonNo().trim()+"%");
		}
		if(StrUtil.isNotBlank(messageReception.getSendType())) {
			messageReception.setSendType("%"+messageReception.getSendType().trim()+"%");
		}
		List<MessageReceptionVO> messageReceptionVOS = baseMapper.selectMessageReceptionPage(page, messageReception);
		if(messageReceptionVOS!=null&&!messageReceptionVOS.isEmpty()) {
			messageReceptionVOS.forEach(vo ->{
				// Each name is looked up only for a non-blank code, and a blank code leaves its
				// name field unset.
				if(StrUtil.isNotBlank(vo.getIsHandle())) {
					vo.setIsHandleName(DictCache.getValue("yes_no", vo.getIsHandle()));
				}
				if(StrUtil.isNotBlank(vo.getProcessState())) {
					vo.setProcessStateName(DictCache.getValue("thirdpart_message_process_state", vo.getProcessState()));
				}
				if(StrUtil.isNotBlank(vo.getSendType())) {
					// sendType is stored comma-separated, e.g. "a,b" gives ["a","b"]. The name
					// lookup gets the whole joined string.
					vo.setSendTypeArray(vo.getSendType().split(","));
					vo.setSendTypeName(BaseCache.getDictSysAndBiz("thirdpart_message_config_code", vo.getSendType()));
				}
			});
		}
		// The mapper's list becomes the page records as it is, even when it is null or empty.
		return page.setRecords(messageReceptionVOS);
	}

	@Override
	public boolean saveOrUpdateMessageReception(MessageReceptionVO entity) {
		if(StrUtil.isBlank(entity.getIsHandle())) {
			entity.setIsHandle("0");
		}
		if(StrUtil.isNotBlank(entity.getPersonNo())) {
			// Example: a personNo of 1999 characters passes, but one of 2000 returns false and
			// nothing is written. By then isHandle may already have been set to "0" on the passed
			// object.
			int length = entity.getPersonNo().length();
			if(length>=2000) {
				log.error("personNo长度超出限制 personNo.length()={}", length);
				return false;
			}
		}
		// The wait state is what the private handleMessage worker checks for, so rows saved with
		// the default pass its state check.
		if(StrUtil.isBlank(entity.getProcessState())) {
			entity.setProcessState(ConstantMessage.MESSAGE_PROCESS_STATE_WAIT);
		}
		if(StrUtil.isNotBlank(entity.getSendType())) {
			// Locale.US keeps lowercasing independent of the server's default locale.
			entity.setSendType(entity.getSendType().toLowerCase(Locale.US));
		}else {
			// Blank sendType falls back to every configured message type, joined with commas.
			Set<String> messageType = MessageConfigUtils.getMessageType();
			// The joined types follow the set's iteration order.
			Object[] objects = messageType.toArray();
			entity.setSendType(StrUtil.join(",", objects));
		}
		// This runs after the sendType handling, so a non-empty sendTypeArray overrides both
		// branches.
		if(entity.getSendTypeArray()!=null&&entity.getSendTypeArray().length>0){
			// Example: ["SMS","Mail"] is stored as "sms,mail".
			entity.setSendType(StrUtil.join(",", entity.getSendTypeArray()).toLowerCase(Locale.US));
		}
		// A URL is built only from a key when no explicit URL is given. It is skipped if the
		// dictionary value or the domain parameter is blank.
		if(StrUtil.isNotBlank(entity.getAddrKeyAPP())&&StrUtil.isBlank(entity.getMobileUrl())){
			String appUrl = DictBizCache.getValue("thirdpart_message_url_app", entity.getAddrKeyAPP().trim());
			String appDomain = SysCache.getParamByKey("APP_ADDR");
			if (!StrUtil.hasBlank(appUrl, appDomain)) {
				String appUrl_ = appDomain + "/" + appUrl;
				appUrl_ = appUrl_.replaceAll("/+", "/");
				appUrl_ = appUrl_.replaceAll(":/", "://");
				entity.setMobileUrl(appUrl_);
			}
		}
		if(StrUtil.isNotBlank(entity.getMobileUrl())){
			String appUrl_ = entity.getMobileUrl();
			// &amp; is unescaped for built and caller-supplied URLs alike.
			appUrl_ = appUrl_.replaceAll("&amp;", "&");
			entity.setMobileUrl(appUrl_);
		}
		if(StrUtil.isNotBlank(entity.getAddrKeyPC())&&StrUtil.isBlank(entity.getUrl())){
			String pcUrl = DictBizCache.getValue("thirdpart_message_url_pc", entity.getAddrKeyPC().trim());
			String pcDomain = SysCache.getParamByKey("PC_ADDR");
			// Keys containing "_stu" take their domain from FONT_ADDR instead of PC_ADDR.
			if(entity.getAddrKeyPC().indexOf("_stu")>=0){
				pcDomain = SysCache.getParamByKey("FONT_ADDR");
			}
			// Same rule as the mobile link: a blank dictionary value or domain leaves url
			// unchanged.
			if (!StrUtil.hasBlank(pcUrl, pcDomain)) {
				String pcUrl_ = pcDomain + "/" + pcUrl;
				pcUrl_ = pcUrl_.replaceAll("/+", "/");
				pcUrl_ = pcUrl_.replaceAll(":/", "://");
				entity.setUrl(pcUrl_);
			}
		}
		if(StrUtil.isNotBlank(entity.getUrl())){
			String pcUrl_ = entity.getUrl();
			pcUrl_ = pcUrl_.replaceAll("&amp;", "&");
			entity.setUrl(pcUrl_);
		}
		// MyBatis-Plus saveOrUpdate inserts when the id is null and otherwise updates or inserts
		// depending on whether that id exists.
		return saveOrUpdate(entity);
	}

	@Override
	public boolean saveBatchMessageReception(List<MessageReceptionVO> list) {
		if(list==null||list.isEmpty()) {
			return false;
		}
		List<MessageReception> saveList = new ArrayList<>();
		String tenantId = AuthUtil.getTenantId();
		// Tenant and APP_ADDR are read once for the whole batch. The PC domain is still read per
		// row because it depends on each row's key.
		String appDomain = SysCache.getParamByKey("APP_ADDR");
		list.forEach(entity ->{
			if(StrUtil.isBlank(entity.getIsHandle())) {
				entity.setIsHandle("0");
			}
			if(StrUtil.isBlank(entity.getProcessState())) {
				entity.setProcessState(ConstantMessage.MESSAGE_PROCESS_STATE_WAIT);
			}
			if(StrUtil.isBlank(entity.getTenantId())) {
				entity.setTenantId(tenantId);
			}
			// A createUser of -1 is treated like null and replaced by the current user.
			if(entity.getCreateUser()==null||entity.getCreateUser() == -1L) {
				// Each row without a creator gets the current user from AuthUtil.
				entity.setCreateUser(AuthUtil.getUserId());
			}
			if(entity.getCreateTime()==null) {
				entity.setCreateTime(DateUtil.now());
			}
			if(StrUtil.isNotBlank(entity.getAddrKeyAPP())&&StrUtil.isBlank(entity.getMobileUrl())){
				String appUrl = DictBizCache.getValue("thirdpart_message_url_app", entity.getAddrKeyAPP().trim());
				if (!StrUtil.hasBlank(appUrl, appDomain)) {
					String appUrl_ = appDomain + "/" + appUrl;
					appUrl_ = appUrl_.replaceAll("/+", "/");
					appUrl_ = appUrl_.replaceAll(":/", "://");
					entity.setMobileUrl(appUrl_);
				}
			}
			if(StrUtil.isNotBlank(entity.getMobileUrl())){
				String appUrl_ = entity.getMobileUrl();
				appUrl_ = appUrl_.replaceAll("&amp;", "&");
				entity.setMobileUrl(appUrl_);
			}
			if(StrUtil.isNotBlank(entity.getAddrKeyPC())&&StrUtil.isBlank(entity.getUrl())){
				String pcUrl = DictBizCache.getValue("thirdpart_message_url_pc", entity.getAddrKeyPC().trim());
				String pcDomain = SysCache.getParamByKey("PC_ADDR");
				if(entity.getAddrKeyPC().indexOf("_stu")>=0){
					pcDomain = SysCache.getParamByKey("FONT_ADDR");
				}
				if (!StrUtil.hasBlank(pcUrl, pcDomain)) {
					String pcUrl_ = pcDomain + "/" + pcUrl;
					pcUrl_ = pcUrl_.replaceAll("/+", "/");
					pcUrl_ = pcUrl_.replaceAll(":/", "://");
					entity.setUrl(pcUrl_);
				}
			}
			if(StrUtil.isNotBlank(entity.getUrl())){
				String pcUrl_ = entity.getUrl();
				pcUrl_ = pcUrl_.replaceAll("&amp;", "&");
				entity.setUrl(pcUrl_);
			}

			// isDeleted is set to 0 for every row, whatever the caller passed.
			entity.setIsDeleted(0);
			log.info("sendType=========="+entity.getSendType());
			// A null copy throws here and aborts the whole batch before anything is saved.
			MessageReception messageReception = Objects.requireNonNull(BeanUtil.copy(entity, MessageReception.class));
			log.info("messageReceptionSendType="+messageReception.getSendType());
			//复制没有成功
			messageReception.setSendType(entity.getSendType());
			saveList.add(messageReception);
		});
		if(saveList.isEmpty()) {
			return false;
		}
		return this.saveBatch(saveList);
	}

	@Override
	public int handleMessage() {
		// An AtomicInteger is used because the forEach lambda cannot change a local int.
		AtomicInteger i = new AtomicInteger(0);
		// Takes at most 499 unhandled rows per call (rownum < 500). Returns how many were
		// processed and updated.
		List<MessageReception> list = list(new LambdaQueryWrapper<MessageReception>().eq(MessageReception::getIsHandle,"0")
				.and(w -> w.isNotNull(MessageReception::getPersonNo).or().isNotNull(MessageReception::getClassId))
				.apply("rownum < {0}",500));
		if(list==null||list.isEmpty()) {
			return i.get();
		}
		// The query does not filter on processState, so fetched rows that are not in the wait
		// state are rejected by the worker and not counted. rownum is an Oracle pseudo-column
		// added through apply, with 500 passed as a bound parameter.
		list.forEach(messageReception ->{
			boolean b = handleMessage(messageReception);
			if(b) {
				i.getAndIncrement();
			}
		});
		return i.get();
	}

	@Override
	public int handleMessage(List<Long> idList) {
		AtomicInteger i = new AtomicInteger(0);
		if(idList==null||idList.isEmpty()) {
			return i.get();
		}
		List<MessageReception> messageReceptions = listByIds(idList);
		if(messageReceptions==null||messageReceptions.isEmpty()) {
			return i.get();
		}
		messageReceptions.forEach(messageReception ->{
			boolean b = handleMessage(messageReception);
			if(b) {
				i.getAndIncrement();
			}
		});
		return i.get();
	}

	@Override
	public boolean handleMessage(Long id) {
		// A null or -1 id returns false without a lookup.
		if(id==null||id == -1L) {
			return false;
		}
		// An unknown id gives null from getById, which the worker turns into false.
		MessageReception one = getById(id);
		return handleMessage(one);
	}

	/**
	 * Only rows with both isHandle and processState equal to "0" are processed. A result of "0",
	 * or an exception, leaves the row unchanged, so a later run picks it up again.
	 */
	private boolean handleMessage(MessageReception messageReception) {
		boolean isSuccess = false;
		if(messageReception==null){
			return false;
		}
		if(!StrUtil.equals(messageReception.getIsHandle(), "0")){
			return false;
		}
		if(!StrUtil.equals(messageReception.getProcessState(), ConstantMessage.MESSAGE_PROCESS_STATE_WAIT)){
			return false;
		}
		try{
			// personNo takes precedence, so a row with both personNo and classId is sent to the
			// person list only.
			if(StrUtil.isNotBlank(messageReception.getPersonNo())) {
				String processState = MessageHandleUtils.handMessage(messageReception);
				// A result of "0" returns false before any field changes. Any other value is
				// stored as the new processState, with isHandle "1".
				if(StrUtil.equals(processState,"0")) {
					return false;
				}
				messageReception.setIsHandle("1");
				messageReception.setProcessState(processState);
				// The method returns the update's result, so a send that went through but whose
				// update fails returns false and the row stays pending.
				isSuccess = updateById(messageReception);
			}else if(StrUtil.isNotBlank(messageReception.getClassId())){
				String studentNos = MessageHandleUtils.getStudentNoByClassId(messageReception.getClassId());
				// Class student numbers are filled in only for sending. They are cleared before
				// the update, so the stored row keeps just classId.
				messageReception.setPersonNo(studentNos);
				String processState = MessageHandleUtils.handMessage(messageReception);
				if(StrUtil.equals(processState,"0")) {
					return false;
				}
				messageReception.setPersonNo(null);
				messageReception.setIsHandle("1");
				messageReception.setProcessState(processState);
				isSuccess = updateById(messageReception);
			}else if(StrUtil.isNotBlank(messageReception.getOrgId())){
				//TODO 根据单位处理
			}else if(StrUtil.isNotBlank(messageReception.getRoleId())){
				//TODO 根据角色处理
			}else{
				return false;
			}
		}catch(Exception e) {
			// After an exception isSuccess is still false, so the method returns false.
			log.error("消息处理失败");
			e.printStackTrace();
		}
		return isSuccess;
	}

    @Override
    public int handleMessageShort() {
		AtomicInteger i = new AtomicInteger(0);
		// Rows matched by LIKE have a non-null sendType, so the contains filter below cannot meet
		// null.
		List<MessageReception> list = list(new LambdaQueryWrapper<MessageReception>()
				.eq(MessageReception::getIsHandle,"0")
				.and(w -> w.isNotNull(MessageReception::getPersonNo).or().isNotNull(MessageReception::getClassId))
				.like(MessageReception::getSendType,"duanxin")

				.apply("rownum < {0}",500));
		if(CollectionUtil.isNotEmpty(list)){
			list = list
				.stream()
				.filter(m->m.getSendType().contains("duanxin"))
				.collect(Collectors.toList());
		}
		if(list==null||list.isEmpty()) {
			return i.get();
		}
		list.forEach(messageReception ->{
			boolean b = handleMessageShort(messageReception);
			if(b) {
				i.getAndIncrement();
			}
		});
		return i.get();
	}
	/**
	 * Same state rules as handleMessage, but sends through handMessageShort and has no org or role
	 * branches.
	 */
	private boolean handleMessageShort(MessageReception messageReception) {
		boolean isSuccess = false;
		if(messageReception==null){
			return false;
		}
		if(!StrUtil.equals(messageReception.getIsHandle(), "0")){
			return false;
		}
		if(!StrUtil.equals(messageReception.getProcessState(), ConstantMessage.MESSAGE_PROCESS_STATE_WAIT)){
			return false;
		}
		try{
			// As in handleMessage, personNo takes precedence over classId, and a "0" result leaves
			// the row untouched.
			if(StrUtil.isNotBlank(messageReception.getPersonNo())) {
				String processState = MessageHandleUtils.handMessageShort(messageReception);
				if(StrUtil.equals(processState,"0")) {
					return false;
				}
				messageReception.setIsHandle("1");
				messageReception.setProcessState(processState);
				isSuccess = updateById(messageReception);
			}else if(StrUtil.isNotBlank(messageReception.getClassId())){
				String studentNos = MessageHandleUtils.getStudentNoByClassId(messageReception.getClassId());
				messageReception.setPersonNo(studentNos);
				String processState = MessageHandleUtils.handMessageShort(messageReception);
				if(StrUtil.equals(processState,"0")) {
					return false;
				}
				// personNo is cleared so that only classId is stored, matching handleMessage.
				messageReception.setPersonNo(null);
				messageReception.setIsHandle("1");
				messageReception.setProcessState(processState);
				isSuccess = updateById(messageReception);
			}else{
				// Rows with neither personNo nor classId return false, because this worker has no
				// org or role branches.
				return false;
			}
		}catch(Exception e) {
			log.error("消息处理失败");
			e.printStackTrace();
		}
		// Returns the updateById result, or false after an exception.
		return isSuccess;
	}


}
