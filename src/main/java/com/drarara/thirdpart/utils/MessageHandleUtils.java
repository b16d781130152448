/*
 * Turns one received message into pending rows in per-channel distribution tables, and later asks
 * each channel to send them. handMessage lower-cases the message's comma-separated send type and
 * keeps only codes found in the enabled set from MessageConfigUtils. It passes each kept code to
 * matchMessageSendType, whose handler splits the person numbers and saves rows marked as waiting,
 * then folds the results into "1", "2" or "0". handMessageShort runs the same flow for SMS alone,
 * and sendMessageByTypeCode and its SMS twin start the sending. All methods share the static
 * services filled by Spring's setters.
 */
package com.drarara.thirdpart.utils;

import cn.hutool.core.util.StrUtil;

import com.drarara.basedata.entity.Student;
import com.drarara.basedata.feign.IStudentClient;
import com.drarara.thirdpart.constant.ConstantMessage;
import com.drarara.thirdpart.entity.MessageDdjd;
import com.drarara.thirdpart.entity.MessageDingTalk;
import com.drarara.thirdpart.entity.MessageGzh;
import com.drarara.thirdpart.entity.MessagePlatform;
import com.drarara.thirdpart.entity.MessageQywx;
import com.drarara.thirdpart.entity.MessageReception;
import com.drarara.thirdpart.entity.MessageShort;
import com.drarara.thirdpart.entity.MessageSudy;
import com.drarara.thirdpart.entity.MessageSystem;
import com.drarara.thirdpart.entity.MessageWeiXiao;
import com.drarara.thirdpart.entity.MessageWmxy;
import com.drarara.thirdpart.entity.MessageZgdx;
import com.drarara.thirdpart.service.IDingTalkUserService;
import com.drarara.thirdpart.service.IMessageDdjdService;
import com.drarara.thirdpart.service.IMessageDingTalkService;
import com.drarara.thirdpart.service.IMessageGzhService;
import com.drarara.thirdpart.service.IMessagePlatformService;
import com.drarara.thirdpart.service.IMessageQywxService;
import com.drarara.thirdpart.service.IMessageShortService;
import com.drarara.thirdpart.service.IMessageSudyService;
import com.drarara.thirdpart.service.IMessageSystemService;
import com.drarara.thirdpart.service.IMessageWeiXiaoService;
import com.drarara.thirdpart.service.IMessageWmxyService;
import com.drarara.thirdpart.service.IMessageZgdxService;
import com.drarara.wechat.mp.service.IWxUserService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.tool.api.R;
import org.springblade.core.tool.utils.DateUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component whose static methods fan one received message out to per-channel distribution
 * tables, one row per recipient. Sending from those tables is triggered separately per channel
 * through sendMessageByTypeCode.
 */
@Component
public class MessageHandleUtils {

    /**
     * Shared by every static method. Apart from a blank send type, which throws, routing problems
     * are reported only through this logger and through the returned code.
     */
    private static final Logger log = LoggerFactory.getLogger(MessageHandleUtils.class);

    /**
     * These services are static so the static helpers can reach Spring beans. They stay null until
     * Spring has created this component and run the setters below. Any static call made before
     * then fails with a NullPointerException.
     */
    private static IMessageWmxyService messageWmxyService;
    private static IMessageDingTalkService messageDingTalkService;
    private static IMessagePlatformService messagePlatformService;
    private static IMessageGzhService messageGzhService;
    /**
     * The "sys" handler saves rows through this service, but sendMessageByTypeCode never calls it,
     * so system rows are only stored and never sent from here.
     */
    private static IMessageSystemService messageSystemService;
    private static IMessageQywxService messageQywxService;
    /**
     * Read by both the wxgzh and the ddjd handlers for openId lookups. Each handler passes its own
     * app id key, so the two channels depend on this one injected bean.
     */
    private static IWxUserService wxUserService;
    /**
     * Used only by the DingTalk handler, to map each person number to a DingTalk user id before
     * its row is built.
     */
    private static IDingTalkUserService dingTalkUserService;
    /**
     * Used only by getStudentNoByClassId to list the students of one class. None of the handlers
     * or senders touch it.
     */
    private static IStudentClient studentClient;
    private static IMessageWeiXiaoService messageWeiXiaoService;

    /**
     * Used only by the SMS path: handleMessageShort saves rows through it and
     * sendMessageByTypeCodeShort starts sending through it.
     */
    private static IMessageShortService messageShortService;

    private static IMessageSudyService messageSudyService;

    private static IMessageZgdxService messageZgdxService;

    /**
     * Read by handleMessageDdjd for saving and by sendMessageByTypeCode for sending, like the
     * other channel services.
     */
    private static IMessageDdjdService messageDdjdService;

    @Autowired
    public void setMessageShortService(IMessageShortService messageShortService) {
        MessageHandleUtils.messageShortService = messageShortService;
    }

    @Autowired
    public void setMessageWmxyService(IMessageWmxyService messageWmxyService){
        MessageHandleUtils.messageWmxyService=messageWmxyService;
    }

    @Autowired
    public void setMessageDingTalkService(IMessageDingTalkService messageDingTalkService) {
        MessageHandleUtils.messageDingTalkService = messageDingTalkService;
    }

    @Autowired
    public void setMessagePlatformService(IMessagePlatformService messagePlatformService) {
        MessageHandleUtils.messagePlatformService = messagePlatformService;
    }

    @Autowired
    public void setMessageGzhService(IMessageGzhService messageGzhService) {
        MessageHandleUtils.messageGzhService = messageGzhService;
    }

    @Autowired
    public void setMessageSystemService(IMessageSystemService messageSystemService) {
        MessageHandleUtils.messageSystemService = messageSystemService;
    }

    @Autowired
    public void setMessageQywxService(IMessageQywxService messageQywxService) {
        MessageHandleUtils.messageQywxService = messageQywxService;
    }

    /**
     * Setters need not follow field order; every service must be set before the first static call
     * that reaches its channel.
     */
    @Autowired
    public void setMessageZgdxService(IMessageZgdxService messageZgdxService) {
        MessageHandleUtils.messageZgdxService = messageZgdxService;
    }

    @Autowired
    public void setMessageDdjdService(IMessageDdjdService messageDdjdService) {
        MessageHandleUtils.messageDdjdService = messageDdjdService;
    }

    @Autowired
    public void setMessageWeiXiaoService(IMessageWeiXiaoService messageWeiXiaoService) {
        MessageHandleUtils.messageWeiXiaoService = messageWeiXiaoService;
    }

    @Autowired
    public void setMessageSudyService(IMessageSudyService messageSudyService) {
        MessageHandleUtils.messageSudyService = messageSudyService;
    }


    /**
     * The two user-lookup services are injected the same way as the channel services. Handlers
     * call them per recipient while building rows.
     */
    @Autowired
    public void setWxUserService(IWxUserService wxUserService) {
        MessageHandleUtils.wxUserService = wxUserService;
    }

    @Autowired
    public void setDingTalkUserService(IDingTalkUserService dingTalkUserService) {
        MessageHandleUtils.dingTalkUserService = dingTalkUserService;
    }

    /**
     * The client returns an R wrapper instead of a plain list, so getStudentNoByClassId checks its
     * success flag before reading data.
     */
    @Autowired
    public void setStudentClient(IStudentClient studentClient) {
        MessageHandleUtils.studentClient = studentClient;
    }

    /** 处理消息 先写入分发表，再由各个分发表处理发送
     *
     * @param one
     * @return "1" 全部成功，"2" 部分成功，"0" 未处理
     * @throws Exception
     */
    public static String handMessage(MessageReception one) throws Exception{
        // The send type is a comma-separated list of channel codes such as "wmxy,sys". It decides
        // only which tables get rows, while the person numbers decide how many rows each table
        // gets.
        String sendType = one.getSendType();
        // A blank send type throws instead of returning "0", so callers can tell a malformed
        // message from one with no enabled channel.
        if (StrUtil.isBlank(sendType)) {
            log.error("消息处理-服务对象 不能为空,此消息暂未处理");
            throw new Exception("消息处理-服务对象 不能为空,此消息暂未处理");
        }
        // Switch keys and the enabled set are compared in lower case. Locale.US keeps this mapping
        // independent of the server's default locale, which changes letters such as "I" in some
        // languages. Entries are not trimmed, so "wmxy, sys" carries " sys", which matches no
        // enabled code.
        sendType = sendType.toLowerCase(Locale.US);
        //可以处理的消息 最大集合 （从参数中获取）
        Set<String> messageType = MessageConfigUtils.getMessageType();
        // With no enabled types, nothing is written for any channel.
        if(messageType.isEmpty()){
            // Returning here means no handler runs, so no distribution row of any channel is
            // written for this message.
            log.error("未获取到已开启的消息类型 不做分发");
            return "0";
        }else{
            //如果是多个消息类型
            if (sendType.contains(",")) {
                // A trailing comma adds no entry: "wmxy," splits to ["wmxy"], length 1, so one
                // successful save returns "1". A leading comma keeps an empty first entry, which
                // then counts toward the total.
                String[] split = sendType.split(",");
                // Counts the codes whose handler returned true. An enabled code whose save returns
                // false leaves it unchanged, and so does a code that is not enabled.
                int i = 0;
                for (String str : split) {
                    // The lookup is exact and case-sensitive. The codes are lower-cased above, so
                    // entries in the enabled set must be lower case too, or they never match.
                    if(messageType.contains(str)) {
                        // Each enabled code writes its own rows. A repeated code such as
                        // "wmxy,wmxy" writes the rows twice and counts twice.
                        boolean b = matchMessageSendType(str, one);
                        // A handler exception is not caught here. It leaves handMessage through
                        // its throws clause, and the codes later in the list are never handled.
                        if (b) {
                            i++;
                        }
                    }else {
                        //不做消息分发
                        log.error("已开启的消息类型不匹配， 不做分发 id={}",one.getId());
                    }
                }
                // Every entry of the split list counts toward the total, enabled or not. A
                // disabled code, or a handler that returns false, turns a full "1" into "2". For
                // example, "wmxy,sys,abc" with wmxy and sys enabled and both saved gives i=2 of 3
                // and returns "2". Zero successes falls through to the final "0".
                if(i==split.length) {
                    // For example, "wmxy,ding_ding" with both codes enabled and both saves true
                    // gives i=2, equal to the split length 2.
                    return "1";
                } else if(i>0){
                    // At least one code but not all of them stored. This method does not remove
                    // the rows already written for the codes that succeeded.
                    return "2";
                }
            } else {
                // 如果是单个消息类型
                if (messageType.contains(sendType)) {
                    // A single type returns only "1" or "0", never "2".
                    boolean b = matchMessageSendType(sendType, one);
                    // b is the handler's save result. A blank person-number list also makes the
                    // handler return false, so that case gives "0" as well.
                    return b ? "1" : "0";
                }else{
                    //不做消息分发
                    log.error("已开启的消息类型不匹配， 不做分发 id={}",one.getId());
                }
            }
        }
        // Reached when a list of several codes had zero successes, or when a single code was not
        // enabled. Both cases report "0", the same as an empty enabled set.
        return "0";
    }


    /** 匹配消息类型，并处理
     *
     * @param str 消息类型
     * @param messageReception
     * @return
     */
    private static boolean matchMessageSendType(String str,MessageReception messageReception) {
        //消息是否发送完成 全部发送成功 才算发送完成
        boolean isSuccess ;
        // Only these codes have handlers. An enabled code outside this list is logged and counts
        // as a failure in the caller's tally.
        switch (str) {
            // Each case hands the whole reception to one handler. That handler alone decides the
            // recipients, the row fields and any lookups.
            case "wmxy":
                isSuccess =  handleMessageWmxy(messageReception);
                break;
            case "ding_ding":
                isSuccess =  handleMessageDingDing(messageReception);
                break;
            case "platform_v6":
                isSuccess =  handleMessagePlatformV6(messageReception);
                break;
            case "wxgzh":
                isSuccess =  handleMessageGzh(messageReception);
                break;
            case "qywx":
                isSuccess =  handleMessageQywx(messageReception);
                break;
            case "sys":
                isSuccess =  handleMessageSystem(messageReception);
                break;
            case "weixiao":
                isSuccess =  handleMessageWeiXiao(messageReception);
                break;
            case "sudy":
                isSuccess =  handleMessageSudy(messageReception);
                break;
            case "zgdx":
                isSuccess =  handleMessageZgdx(messageReception);
                break;
            case "ddjd":
                isSuccess =  handleMessageDdjd(messageReception);
                break;
            // Reached for enabled codes with no handler here, including "duanxin", which only the
            // SMS path routes. For example, "wmxy,duanxin" with both enabled gives at most "2"
            // through handMessage.
            default:
                isSuccess = false;
                log.error("{}未匹配到已知消息类型",str);
                break;
        }
        return isSuccess;
    }

    /** wmxy   消息处理
     *      不做请求推送，只存入分发表
     *
     * @param messageReception
     * @return
     */
    private static boolean handleMessageWmxy(MessageReception messageReception) {
        // A message without person numbers writes nothing and reports failure for this channel.
        if(StrUtil.isBlank(messageReception.getPersonNo())) {
            return false;
        }
        // One row is written per person number. String.split drops trailing empty strings, so
        // "a,b," writes two rows. The single boolean from the batch save decides this channel's
        // result for all recipients together.
        if (messageReception.getPersonNo().contains(",")) {
            // Entries are not trimmed, so "a, b" stores " b". A leading comma keeps an empty
            // entry, so ",a" also writes a row with an empty person number. A lone "," splits to
            // an empty array, so the batch save gets an empty list.
            String[] split = messageReception.getPersonNo().split(",");
            // Pre-sized to the number of split entries, which equals the number of rows built in
            // the loop.
            List<MessageWmxy> list = new ArrayList<>(split.length);
            for (String s : split) {
                MessageWmxy entity = new MessageWmxy();
                // The reception's name is stored as the row's source. Title, content and both URLs
                // are copied unchanged to every recipient's row.
                entity.setSource(messageReception.getName());
                entity.setTitle(messageReception.getTitle());
                entity.setContent(messageReception.getContent());
                entity.setMobileUrl(messageReception.getMobileUrl());
                entity.setPersonNo(s);
                entity.setUrl(messageReception.getUrl());
                // receptionId ties each row back to the message it came from. All rows written for
                // one message share this id across every channel table.
                entity.setReceptionId(messageReception.getId());
                // Rows are stored with send status "0" and isDeleted 0. Nothing is pushed here;
                // sending happens later through sendMessageByTypeCode.
                entity.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_WAIT);
                entity.setIsDeleted(0);
                entity.setTenantId(messageReception.getTenantId());
                // DateUtil.now() is called once per row rather than once per batch, so rows of one
                // batch get separate timestamps.
                entity.setCreateTime(DateUtil.now());
                entity.setCreateUser(messageReception.getCreateUser());
                list.add(entity);
            }
            // The batch save's boolean goes straight back to matchMessageSendType as the result
            // for the whole channel.
            return messageWmxyService.saveBatch(list);
        } else {
            // A person number without a comma becomes exactly one row, built with the same fields
            // as each batch row.
            MessageWmxy entity = new MessageWmxy();
            entity.setSource(messageReception.getName());
            entity.setTitle(messageReception.getTitle());
            entity.setContent(messageReception.getContent());
            entity.setMobileUrl(messageReception.getMobileUrl());
            entity.setPersonNo(messageReception.getPersonNo());
            entity.setUrl(messageReception.getUrl());
            entity.setReceptionId(messageReception.getId());
            entity.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_WAIT);
            entity.setCreateUser(messageReception.getCreateUser());
            entity.setCreateTime(DateUtil.now());
            entity.setIsDeleted(0);
            entity.setTenantId(messageReception.getTenantId());
            // The single save's boolean is the channel's result, just as the batch save's is in
            // the other branch.
            return messageWmxyService.save(entity);
        }
    }

    /** 钉钉工作通知   消息处理
     *      先请求钉钉获取唯一id ，再将业务信息，和人员唯一id 存入分发表
     *      人员树中 人员可能在钉钉中不存在
     *
     * @param messageReception
     * @return
     */
    private static boolean handleMessageDingDing(MessageReception messageReception) {
        //从消息中心参数中获取value
        String agentId = MessageConfigUtils.getValueByCodeAndKey("ding_ding", "agent_id");
        // agent_id is read before this check, so the settings lookup runs even when the handler
        // then writes nothing. The one value is reused for every recipient.
        if(StrUtil.isBlank(messageReception.getPersonNo())) {
            return false;
        }
        if (messageReception.getPersonNo().contains(",")) {
            String[] split = messageReception.getPersonNo().split(",");
            List<MessageDingTalk> list = new ArrayList<>(split.length);
            for (String s : split) {
                MessageDingTalk entity = new MessageDingTalk();
                entity.setSource(messageReception.getName());
                entity.setTitle(messageReception.getTitle());
                entity.setContent(messageReception.getContent());
                entity.setMobileUrl(messageReception.getMobileUrl());
                entity.setPersonNo(s);
                entity.setUrl(messageReception.getUrl());
                entity.setReceptionId(messageReception.getId());
                entity.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_WAIT);
                entity.setIsDeleted(0);
                entity.setTenantId(messageReception.getTenantId());
                entity.setCreateTime(DateUtil.now());
                entity.setCreateUser(messageReception.getCreateUser());
                // One DingTalk user id lookup is made per recipient, using agent_id from the
                // message-center settings. The row is saved with whatever id the lookup returns.
                String dingTalkUserId =dingTalkUserService.getDingTalkUserId(agentId,s);
                // The looked-up id is stored as it is returned. Unlike the official-account
                // handler, this handler writes no remark when the id is blank.
                entity.setDingTalkUserId(dingTalkUserId);
                list.add(entity);
            }
            // All per-recipient lookups finish before this single batch save, so nothing is stored
            // for this channel until the whole list has been looked up.
            return messageDingTalkService.saveBatch(list);
        } else {
            // Single recipient: the same row fields as the batch branch, plus one user id lookup.
            MessageDingTalk entity = new MessageDingTalk();
            entity.setSource(messageReception.getName());
            entity.setTitle(messageReception.getTitle());
            entity.setContent(messageReception.getContent());
            entity.setMobileUrl(messageReception.getMobileUrl());
            entity.setPersonNo(messageReception.getPersonNo());
            entity.setUrl(messageReception.getUrl());
            entity.setReceptionId(messageReception.getId());
            entity.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_WAIT);
            entity.setCreateUser(messageReception.getCreateUser());
            entity.setCreateTime(DateUtil.now());
            entity.setIsDeleted(0);
            entity.setTenantId(messageReception.getTenantId());
            // Same lookup as in the batch branch, for the single recipient.
            String dingTalkUserId =dingTalkUserService.getDingTalkUserId(agentId,messageReception.getPersonNo());
            entity.setDingTalkUserId(dingTalkUserId);
            return messageDingTalkService.save(entity);
        }
    }

    /** 平台V6   消息处理
     *      不做请求推送，只存入分发表
     *
     * @param messageReception
     * @return
     */
    private static boolean handleMessagePlatformV6(MessageReception messageReception) {
        // Platform V6 rows carry the same fields as wmxy rows and need no lookup, so this handler
        // touches only its own service.
        if(StrUtil.isBlank(messageReception.getPersonNo())) {
            return false;
        }
        if (messageReception.getPersonNo().contains(",")) {
            // Same splitting rule as the wmxy handler: entries are not trimmed, and one row is
            // built per entry.
            String[] split = messageReception.getPersonNo().split(",");
            List<MessagePlatform> list = new ArrayList<>(split.length);
            for (String s : split) {
                MessagePlatform entity = new MessagePlatform();
                entity.setSource(messageReception.getName());
                entity.setTitle(messageReception.getTitle());
                entity.setContent(messageReception.getContent());
                entity.setMobileUrl(messageReception.getMobileUrl());
                entity.setPersonNo(s);
                entity.setUrl(messageReception.getUrl());
                entity.setReceptionId(messageReception.getId());
                entity.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_WAIT);
                entity.setIsDeleted(0);
                entity.setTenantId(messageReception.getTenantId());
                entity.setCreateTime(DateUtil.now());
                entity.setCreateUser(messageReception.getCreateUser());
                list.add(entity);
            }
            // As in the other handlers, this channel succeeds or fails as a whole on this one
            // batch save.
            return messagePlatformService.saveBatch(list);
        } else {
            // A person number without a comma gives one row with identical fields.
            MessagePlatform entity = new MessagePlatform();
            entity.setSource(messageReception.getName());
            entity.setTitle(messageReception.getTitle());
            entity.setContent(messageReception.getContent());
            entity.setMobileUrl(messageReception.getMobileUrl());
            entity.setPersonNo(messageReception.getPersonNo());
            entity.setUrl(messageReception.getUrl());
            entity.setReceptionId(messageReception.getId());
            entity.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_WAIT);
            entity.setCreateUser(messageReception.getCreateUser());
            entity.setCreateTime(DateUtil.now());
            entity.setIsDeleted(0);
            entity.setTenantId(messageReception.getTenantId());
            return messagePlatformService.save(entity);
        }
    }

    /** 微信公众号   消息处理
     *      从消息中心参数获取公众号 app_id，查询用户在该公众号下的 openId 后存入分发表
     *
     * @param messageReception
     * @return
     */
    private static boolean handleMessageGzh(MessageReception messageReception) {
        //从消息中心参数中获取value
        String appId = MessageConfigUtils.getValueByCodeAndKey("wxgzh", "app_id");
        // app_id is read once per call, before the blank check, and is reused for every recipient
        // in the list.
        if(StrUtil.isBlank(messageReception.getPersonNo())) {
            return false;
        }
        if (messageReception.getPersonNo().contains(",")) {
            String[] split = messageReception.getPersonNo().split(",");
            // Each row gets either an openId or a remark explaining why none was found, never
            // both.
            List<MessageGzh> list = new ArrayList<>(split.length);
            for (String s : split) {
                MessageGzh entity = new MessageGzh();
                entity.setSource(messageReception.getName());
                entity.setTitle(messageReception.getTitle());
                entity.setContent(messageReception.getContent());
                entity.setMobileUrl(messageReception.getMobileUrl());
                entity.setPersonNo(s);
                entity.setUrl(messageReception.getUrl());
                entity.setReceptionId(messageReception.getId());
                entity.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_WAIT);
                entity.setIsDeleted(0);
                entity.setTenantId(messageReception.getTenantId());
                entity.setCreateTime(DateUtil.now());
                entity.setCreateUser(messageReception.getCreateUser());
                // A missing app_id or openId does not drop the recipient. The row is still saved
                // with the reason in the remark and no openId, so the save result does not reflect
                // lookup failures.
                if(StrUtil.isBlank(appId)) {
                    // With a blank app_id no lookup is tried, so every row in the list gets this
                    // same remark.
                    entity.setRemark("消息中心，公众号参数配置缺少 app_id 配置");
                }else{
                    // One openId lookup per recipient against the official account configured
                    // under "wxgzh"/"app_id".
                    String openId = wxUserService.getOpenId(appId, s);
                    // A blank lookup result leaves the row's openId unset and writes the account
                    // id into the remark instead.
                    if(StrUtil.isBlank(openId)) {
                        entity.setRemark("用户未绑定此公众号["+appId+"],获取不到openId");
                    }else{
                        entity.setOpenId(openId);
                    }
                }
                list.add(entity);
            }
            return messageGzhService.saveBatch(list);
        } else {
            // Single-recipient branch, with the same fields and the same lookup rule as the batch
            // branch.
            MessageGzh entity = new MessageGzh();
            entity.setSource(messageReception.getName());
            entity.setTitle(messageReception.getTitle());
            entity.setContent(messageReception.getContent());
            entity.setMobileUrl(messageReception.getMobileUrl());
            entity.setPersonNo(messageReception.getPersonNo());
            entity.setUrl(messageReception.getUrl());
            entity.setReceptionId(messageReception.getId());
            entity.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_WAIT);
            entity.setCreateUser(messageReception.getCreateUser());
            entity.setCreateTime(DateUtil.now());
            entity.setIsDeleted(0);
            entity.setTenantId(messageReception.getTenantId());
            // Same remark-and-save rule as the batch branch. Only the remark wording for a missing
            // openId differs.
            if(StrUtil.isBlank(appId)) {
                entity.setRemark("消息中心，公众号参数配置缺少 app_id 配置");
            }else{
                String openId = wxUserService.getOpenId(appId, messageReception.getPersonNo());
                if(StrUtil.isBlank(openId)) {
                    entity.setRemark("未获取到该用户的openId");
                }else{
                    entity.setOpenId(openId);
                }
            }
            return messageGzhService.save(entity);
        }
    }

    /** 中国电信   消息处理
     *      不做请求推送，只存入分发表
     *
     * @param messageReception
     * @return
     */
    private static boolean handleMessageZgdx(MessageReception messageReception) {
        // China Telecom rows carry the same fields as wmxy rows and need no lookup.
        if(StrUtil.isBlank(messageReception.getPersonNo())) {
            return false;
        }
        if (messageReception.getPersonNo().contains(",")) {
            // Same splitting rule as the other handlers, one row per split entry.
            String[] split = messageReception.getPersonNo().split(",");
            List<MessageZgdx> list = new ArrayList<>(split.length);
            for (String s : split) {
                MessageZgdx entity = new MessageZgdx();
                entity.setSource(messageReception.getName());
                entity.setTitle(messageReception.getTitle());
                entity.setContent(messageReception.getContent());
                entity.setMobileUrl(messageReception.getMobileUrl());
                entity.setPersonNo(s);
                entity.setUrl(messageReception.getUrl());
                entity.setReceptionId(messageReception.getId());
                entity.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_WAIT);
                entity.setIsDeleted(0);
                entity.setTenantId(messageReception.getTenantId());
                entity.setCreateTime(DateUtil.now());
                entity.setCreateUser(messageReception.getCreateUser());
                list.add(entity);
            }
            // This channel's result is the one boolean from this batch save.
            return messageZgdxService.saveBatch(list);
        } else {
            // A person number without a comma gives one row.
            MessageZgdx entity = new MessageZgdx();
            entity.setSource(messageReception.getName());
            entity.setTitle(messageReception.getTitle());
            entity.setContent(messageReception.getContent());
            entity.setMobileUrl(messageReception.getMobileUrl());
            entity.setPersonNo(messageReception.getPersonNo());
            entity.setUrl(messageReception.getUrl());
            entity.setReceptionId(messageReception.getId());
            entity.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_WAIT);
            entity.setCreateUser(messageReception.getCreateUser());
            entity.setCreateTime(DateUtil.now());
            entity.setIsDeleted(0);
            entity.setTenantId(messageReception.getTenantId());
            return messageZgdxService.save(entity);
        }
    }

    /** ddjd   消息处理
     *      按参数 wxapp_id 查询用户 openId 后存入分发表
     *
     * @param messageReception
     * @return
     */
    private static boolean handleMessageDdjd(MessageReception messageReception) {
        //从消息中心参数中获取value
        String appId = MessageConfigUtils.getValueByCodeAndKey("ddjd", "wxapp_id");
        // The wxapp_id value is read once before this check and is shared by every recipient's
        // lookup below.
        if (StrUtil.isBlank(messageReception.getPersonNo())) {
            return false;
        }
        if (messageReception.getPersonNo().contains(",")) {
            String[] split = messageReception.getPersonNo().split(",");
            List<MessageDdjd> list = new ArrayList<>(split.length);
            for (String s : split) {
                // Ddjd rows carry no url or mobileUrl, only source, title, content and the
                // recipient fields.
                MessageDdjd entity = new MessageDdjd();
                entity.setSource(messageReception.getName());
                entity.setTitle(messageReception.getTitle());
                entity.setContent(messageReception.getContent());
                entity.setPersonNo(s);
                entity.setReceptionId(messageReception.getId());
                entity.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_WAIT);
                entity.setIsDeleted(0);
                entity.setTenantId(messageReception.getTenantId());
                entity.setCreateTime(DateUtil.now());
                entity.setCreateUser(messageReception.getCreateUser());
                // The app id here comes from key "wxapp_id" under code "ddjd". The remark text is
                // shared with the official-account handler. A failed lookup is recorded in the
                // remark and the row is still saved.
                if (StrUtil.isBlank(appId)) {
                    entity.setRemark("消息中心，公众号参数配置缺少 app_id 配置");
                } else {
                    // One openId lookup per recipient, through the same user service the
                    // official-account handler uses.
                    String openId = wxUserService.getOpenId(appId, s);
                    if (StrUtil.isBlank(openId)) {
                        entity.setRemark("用户未绑定此公众号[" + appId + "],获取不到openId");
                    } else {
                        entity.setOpenId(openId);
                    }
                }
                list.add(entity);
            }
            // Rows whose lookup failed are part of this batch too, each carrying its remark.
            return messageDdjdService.saveBatch(list);
        } else {
            // The single-recipient branch also leaves url and mobileUrl unset, matching the batch
            // branch.
            MessageDdjd entity = new MessageDdjd();
            entity.setSource(messageReception.getName());
            entity.setTitle(messageReception.getTitle());
            entity.setContent(messageReception.getContent());
            entity.setPersonNo(messageReception.getPersonNo());
            entity.setReceptionId(messageReception.getId());
            entity.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_WAIT);
            entity.setCreateUser(messageReception.getCreateUser());
            entity.setCreateTime(DateUtil.now());
            entity.setIsDeleted(0);
            entity.setTenantId(messageReception.getTenantId());
            if (StrUtil.isBlank(appId)) {
                entity.setRemark("消息中心，公众号参数配置缺少 app_id 配置");
            } else {
                String openId = wxUserService.getOpenId(appId, messageReception.getPersonNo());
                if (StrUtil.isBlank(openId)) {
                    // Same wording as the official-account single branch when no openId is found.
                    entity.setRemark("未获取到该用户的openId");
                } else {
                    entity.setOpenId(openId);
                }
            }
            return messageDdjdService.save(entity);
        }
    }

    /** 企业微信消息  消息处理
     *      不做请求推送，只存入分发表
     *
     * @param messageReception
     * @return
     */
    private static boolean handleMessageQywx(MessageReception messageReception) {
        // Enterprise WeChat rows carry the same fields as wmxy rows and need no lookup at this
        // stage.
        if(StrUtil.isBlank(messageReception.getPersonNo())) {
            return false;
        }
        if (messageReception.getPersonNo().contains(",")) {
            // Same splitting rule as the other handlers.
            String[] split = messageReception.getPersonNo().split(",");
            List<MessageQywx> list = new ArrayList<>(split.length);
            for (String s : split) {
                MessageQywx entity = new MessageQywx();
                entity.setSource(messageReception.getName());
                entity.setTitle(messageReception.getTitle());
                entity.setContent(messageReception.getContent());
                entity.setMobileUrl(messageReception.getMobileUrl());
                entity.setPersonNo(s);
                entity.setUrl(messageReception.getUrl());
                entity.setReceptionId(messageReception.getId());
                entity.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_WAIT);
                entity.setIsDeleted(0);
                entity.setTenantId(messageReception.getTenantId());
                entity.setCreateTime(DateUtil.now());
                entity.setCreateUser(messageReception.getCreateUser());
                list.add(entity);
            }
            // One batch save for all recipients; its boolean is the channel's result.
            return messageQywxService.saveBatch(list);
        } else {
            MessageQywx entity = new MessageQywx();
            entity.setSource(messageReception.getName());
            entity.setTitle(messageReception.getTitle());
            entity.setContent(messageReception.getContent());
            entity.setMobileUrl(messageReception.getMobileUrl());
            entity.setPersonNo(messageReception.getPersonNo());
            entity.setUrl(messageReception.getUrl());
            entity.setReceptionId(messageReception.getId());
            entity.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_WAIT);
            entity.setCreateUser(messageReception.getCreateUser());
            entity.setCreateTime(DateUtil.now());
            entity.setIsDeleted(0);
            entity.setTenantId(messageReception.getTenantId());
            return messageQywxService.save(entity);
        }
    }

    /** 系统消息   消息处理
     *      不做请求推送，只存入分发表
     *
     * @param messageReception
     * @return
     */
    private static boolean handleMessageSystem(MessageReception messageReception) {
        // System rows carry the same fields as wmxy rows. They are written here, but
        // sendMessageByTypeCode never sends them.
        if(StrUtil.isBlank(messageReception.getPersonNo())) {
            return false;
        }
        if (messageReception.getPersonNo().contains(",")) {
            String[] split = messageReception.getPersonNo().split(",");
            List<MessageSystem> list = new ArrayList<>(split.length);
            for (String s : split) {
                MessageSystem entity = new MessageSystem();
                entity.setSource(messageReception.getName());
                entity.setTitle(messageReception.getTitle());
                entity.setContent(messageReception.getContent());
                entity.setMobileUrl(messageReception.getMobileUrl());
                entity.setPersonNo(s);
                entity.setUrl(messageReception.getUrl());
                entity.setReceptionId(messageReception.getId());
                // Status is the literal "0" here, while the other handlers use
                // ConstantMessage.MESSAGE_SEND_STATUS_WAIT. A change to that constant does not
                // reach system rows.
                entity.setSendStatus("0");
                entity.setIsDeleted(0);
                entity.setTenantId(messageReception.getTenantId());
                entity.setCreateTime(DateUtil.now());
                entity.setCreateUser(messageReception.getCreateUser());
                list.add(entity);
            }
            return messageSystemService.saveBatch(list);
        } else {
            MessageSystem entity = new MessageSystem();
            entity.setSource(messageReception.getName());
            entity.setTitle(messageReception.getTitle());
            entity.setContent(messageReception.getContent());
            entity.setMobileUrl(messageReception.getMobileUrl());
            entity.setPersonNo(messageReception.getPersonNo());
            entity.setUrl(messageReception.getUrl());
            entity.setReceptionId(messageReception.getId());
            // The single-recipient branch uses the same literal status as the batch branch.
            entity.setSendStatus("0");
            entity.setCreateUser(messageReception.getCreateUser());
            entity.setCreateTime(DateUtil.now());
            entity.setIsDeleted(0);
            entity.setTenantId(messageReception.getTenantId());
            return messageSystemService.save(entity);
        }
    }

    /**
     * 处理微校消息，只存入分发表
     * @param messageReception
     * @return
     */
    private static boolean handleMessageWeiXiao(MessageReception messageReception) {
        // WeiXiao rows need no lookup. Like the other handlers, a blank person-number list writes
        // nothing.
        if(StrUtil.isBlank(messageReception.getPersonNo())) {
            return false;
        }
        if (messageReception.getPersonNo().contains(",")) {
            String[] split = messageReception.getPersonNo().split(",");
            List<MessageWeiXiao> list = new ArrayList<>(split.length);
            for (String s : split) {
                // WeiXiao rows carry no url or mobileUrl.
                MessageWeiXiao entity = new MessageWeiXiao();
                entity.setSource(messageReception.getName());
                entity.setTitle(messageReception.getTitle());
                entity.setContent(messageReception.getContent());
                entity.setPersonNo(s);
                entity.setReceptionId(messageReception.getId());
                entity.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_WAIT);
                entity.setIsDeleted(0);
                entity.setTenantId(messageReception.getTenantId());
                entity.setCreateTime(DateUtil.now());
                entity.setCreateUser(messageReception.getCreateUser());
                list.add(entity);
            }
            return messageWeiXiaoService.saveBatch(list);
        } else {
            // The single-recipient branch also leaves both URLs unset.
            MessageWeiXiao entity = new MessageWeiXiao();
            entity.setSource(messageReception.getName());
            entity.setTitle(messageReception.getTitle());
            entity.setContent(messageReception.getContent());
            entity.setPersonNo(messageReception.getPersonNo());
            entity.setReceptionId(messageReception.getId());
            entity.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_WAIT);
            entity.setCreateUser(messageReception.getCreateUser());
            entity.setCreateTime(DateUtil.now());
            entity.setIsDeleted(0);
            entity.setTenantId(messageReception.getTenantId());
            return messageWeiXiaoService.save(entity);
        }
    }

    /**
     * 处理sudy消息
     * @param messageReception
     * @return
     */
    private static boolean handleMessageSudy(MessageReception messageReception) {
        // Sudy rows need no lookup, and a blank person-number list writes nothing.
        if(StrUtil.isBlank(messageReception.getPersonNo())) {
            return false;
        }
        if (messageReception.getPersonNo().contains(",")) {
            String[] split = messageReception.getPersonNo().split(",");
            List<MessageSudy> list = new ArrayList<>(split.length);
            for (String s : split) {
                // Sudy rows carry mobileUrl but no url.
                MessageSudy entity = new MessageSudy();
                entity.setSource(messageReception.getName());
                entity.setTitle(messageReception.getTitle());
                entity.setContent(messageReception.getContent());
                entity.setMobileUrl(messageReception.getMobileUrl());
                entity.setPersonNo(s);
                entity.setReceptionId(messageReception.getId());
                entity.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_WAIT);
                entity.setIsDeleted(0);
                entity.setTenantId(messageReception.getTenantId());
                entity.setCreateTime(DateUtil.now());
                entity.setCreateUser(messageReception.getCreateUser());
                list.add(entity);
            }
            return messageSudyService.saveBatch(list);
        } else {
            // The single-recipient branch keeps mobileUrl and leaves url unset, matching the batch
            // branch.
            MessageSudy entity = new MessageSudy();
            entity.setSource(messageReception.getName());
            entity.setTitle(messageReception.getTitle());
            entity.setContent(messageReception.getContent());
            entity.setMobileUrl(messageReception.getMobileUrl());
            entity.setPersonNo(messageReception.getPersonNo());
            entity.setReceptionId(messageReception.getId());
            entity.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_WAIT);
            entity.setCreateUser(messageReception.getCreateUser());
            entity.setCreateTime(DateUtil.now());
            entity.setIsDeleted(0);
            entity.setTenantId(messageReception.getTenantId());
            return messageSudyService.save(entity);
        }
    }

    /**  通过 班级id 获取 班级中所有学生的学号，通过，拼接成String
     *
     * @param classId
     * @return
     */
    public static String getStudentNoByClassId(String classId) {
        // A blank class id returns the empty string without calling the remote client.
        if(StrUtil.isBlank(classId)) {
            return "";
        }
        Student student = new Student();
        // Long.valueOf throws NumberFormatException for a non-numeric class id. Blank ids are
        // caught above and return "".
        student.setClassId(Long.valueOf(classId));
        // One remote call lists the students; the success flag of the returned R decides whether
        // its data is read at all.
        R<List<Student>> listR = studentClient.getList(student);
        List<String> list = new ArrayList<>();
        // A failed remote call and a class with no students both yield "", the same as a blank
        // class id.
        if (listR.isSuccess()) {
            if (listR.getData() != null && !listR.getData().isEmpty()) {
                // Student numbers keep the order the client returns them in, and duplicates are
                // kept as they are.
                listR.getData().forEach(student1 -> {
                    list.add(student1.getStudentNo());
                });
            }
        }
        if(list.isEmpty()) {
            return "";
        }
        // The result uses the comma format the handlers split on. For example, three students give
        // "s1,s2,s3".
        return StrUtil.join(",",list);
    }

    /** 按消息类型发送分发表中的消息
     *
     * @param typeCode 消息类型
     * @return
     */
    public static int sendMessageByTypeCode(String typeCode) {
        // The result is whatever the channel's sendMessage returns. "sys" and unknown codes return
        // 0.
        int i = 0;
        // typeCode is matched exactly as given, without the lower-casing done in handMessage, so
        // codes must already be lower case. A null typeCode throws NullPointerException from the
        // switch.
        switch (typeCode) {
            case "wmxy":
                // The send calls take no arguments, so no message or id is passed. What gets sent
                // is decided inside each service, not here.
                i = messageWmxyService.sendMessage();
                break;
            case "platform_v6":
                i = messagePlatformService.sendMessage();
                break;
            case "wxgzh":
                i = messageGzhService.sendMessage();
                break;
            case "qywx":
                i = messageQywxService.sendMessage();
                break;
            case "ding_ding":
                i = messageDingTalkService.sendMessage();
                break;
            case "sys":
                // 系统消息不做发送处理
                break;
            case "weixiao":
                i=messageWeiXiaoService.sendMessage();
                break;
            case "sudy":
                i=messageSudyService.sendMessage();
                break;
            case "zgdx":
                i=messageZgdxService.sendMessage();
                break;
            case "ddjd":
                i=messageDdjdService.sendMessage();
                break;
            // Unknown codes, including "duanxin", are only logged and return 0. SMS sending goes
            // through sendMessageByTypeCodeShort instead.
            default:
                log.error("没有匹配的消息类型");
                break;
        }
        return i;
    }

    /** 处理短信消息 先写入分发表
     *
     * @param one
     * @return "1" 全部成功，"2" 部分成功，"0" 未处理
     * @throws Exception
     */
    public static String handMessageShort(MessageReception one) throws Exception {
        // Same flow and return codes as handMessage, but routed only to SMS. The enabled set is
        // the same one, so "duanxin" must be listed there for anything to be written.
        String sendType = one.getSendType();
        // A blank send type throws here too, before the enabled set is read.
        if (StrUtil.isBlank(sendType)) {
            log.error("消息处理-服务对象 不能为空,此消息暂未处理");
            throw new Exception("消息处理-服务对象 不能为空,此消息暂未处理");
        }
        // Lower-cased the same way as in handMessage, so "DUANXIN" matches a lower-case "duanxin"
        // entry.
        sendType = sendType.toLowerCase(Locale.US);
        //可以处理的消息 最大集合 （从参数中获取）
        Set<String> messageType = MessageConfigUtils.getMessageType();
        // An empty enabled set writes no SMS rows and returns "0".
        if(messageType.isEmpty()){
            log.error("未获取到已开启的消息类型 不做分发");
            return "0";
        }else{
            //如果是多个消息类型
            if (sendType.contains(",")) {
                // Worked example: "duanxin,wmxy" with both codes enabled and the SMS save
                // returning true gives i=1 of 2, so "2" is returned.
                String[] split = sendType.split(",");
                int i = 0;
                for (String str : split) {
                    if(messageType.contains(str)) {
                        // Exceptions from the SMS handler are not caught, so they leave this
                        // method just as in handMessage.
                        boolean b = matchMessageSendTypeShort(str, one);
                        if (b) {
                            i++;
                        }
                    }else {
                        //不做消息分发
                        log.error("已开启的消息类型不匹配， 不做分发 id={}",one.getId());
                    }
                }
                // The rule is the same as handMessage's: every split entry counts toward the
                // total, and zero successes falls through to "0".
                if(i==split.length) {
                    return "1";
                } else if(i>0){
                    return "2";
                }
            } else {
                // 如果是单个消息类型
                if (messageType.contains(sendType)) {
                    // A single enabled "duanxin" returns "1" or "0" according to the SMS save.
                    boolean b = matchMessageSendTypeShort(sendType, one);
                    return b ? "1" : "0";
                }else{
                    //不做消息分发
                    log.error("已开启的消息类型不匹配， 不做分发 id={}",one.getId());
                }
            }
        }
        // Reached for zero successes in a list, or for a single code that is not enabled.
        return "0";
    }

    /**
     * Dispatches a code on the SMS path. Unlike matchMessageSendType, it knows no channel besides
     * SMS.
     */
    private static boolean matchMessageSendTypeShort(String str, MessageReception messageReception) {
        //消息是否发送完成 全部发送成功 才算发送完成
        boolean isSuccess;
        // Only "duanxin" is handled here. Any other enabled code in the send type counts as a
        // failure, so "duanxin,wmxy" returns at most "2" through this path.
        switch (str) {
            case "duanxin":
                isSuccess =  handleMessageShort(messageReception);
                break;
            default:
                isSuccess = false;
                log.error("{}未匹配到已知消息类型",str);
                break;
        }
        return isSuccess;
    }

    /** 短信   消息处理
     *      不做请求推送，只存入分发表
     *
     * @param messageReception
     * @return
     */
    private static boolean handleMessageShort(MessageReception messageReception) {
        // A blank person-number list returns false, which handMessageShort turns into "0" for a
        // single code.
        if(StrUtil.isBlank(messageReception.getPersonNo())) {
            return false;
        }
        if (messageReception.getPersonNo().contains(",")) {
            // One SMS row is written per person number, with the same trailing-comma rule as the
            // other handlers.
            String[] split = messageReception.getPersonNo().split(",");
            List<MessageShort> list = new ArrayList<>(split.length);
            for (String s : split) {
                MessageShort entity = new MessageShort();
                entity.setSource(messageReception.getName());
                entity.setTitle(messageReception.getTitle());
                entity.setContent(messageReception.getContent());
                // SMS rows copy the same fields as wmxy rows, both URLs included.
                entity.setMobileUrl(messageReception.getMobileUrl());
                entity.setPersonNo(s);
                entity.setUrl(messageReception.getUrl());
                entity.setReceptionId(messageReception.getId());
                entity.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_WAIT);
                entity.setIsDeleted(0);
                entity.setTenantId(messageReception.getTenantId());
                entity.setCreateTime(DateUtil.now());
                entity.setCreateUser(messageReception.getCreateUser());
                list.add(entity);
            }
            // The whole SMS channel succeeds or fails on this one batch save.
            return messageShortService.saveBatch(list);
        } else {
            // A person number without a comma gives exactly one SMS row.
            MessageShort entity = new MessageShort();
            entity.setSource(messageReception.getName());
            entity.setTitle(messageReception.getTitle());
            entity.setContent(messageReception.getContent());
            entity.setMobileUrl(messageReception.getMobileUrl());
            entity.setPersonNo(messageReception.getPersonNo());
            entity.setUrl(messageReception.getUrl());
            entity.setReceptionId(messageReception.getId());
            entity.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_WAIT);
            entity.setCreateUser(messageReception.getCreateUser());
            entity.setCreateTime(DateUtil.now());
            entity.setIsDeleted(0);
            entity.setTenantId(messageReception.getTenantId());
            return messageShortService.save(entity);
        }
    }

    /**
     * SMS counterpart of sendMessageByTypeCode. Only "duanxin" sends; every other code is logged
     * and returns 0.
     */
    public static int sendMessageByTypeCodeShort(String typeCode) {
        // Stays 0 unless the code is "duanxin". A null typeCode throws NullPointerException from
        // the switch, as in sendMessageByTypeCode.
        int i = 0;
        switch (typeCode) {
            case "duanxin":
                // Whatever messageShortService.sendMessage returns is passed back unchanged.
                i = messageShortService.sendMessage();
                break;
            default:
                log.error("没有匹配的消息类型");
                break;
        }
        return i;
    }
}
