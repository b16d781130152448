/*
 * Sends WeChat official-account template messages stored as MessageGzh rows, and pages through
 * those rows for display. A batch run, a single id and a list of ids all load rows and pass them
 * to the private sendMessage(MessageGzh). That method checks the row, reads the "wxgzh" config and
 * calls WeChatMpTemplateMessageUtils. The send status column is the shared state. The batch reads
 * "0" rows and "1" rows are never resent. Each update writes "1" or "2", while config problems
 * leave the row as it was.
 */
package com.drarara.thirdpart.service.impl;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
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
import org.springblade.system.cache.DictCache;
import org.springframework.stereotype.Service;

/**
 * 微信公众号服务实现类
 *
 *
 */
@Service
public class MessageGzhServiceImpl extends BasicServiceImpl<MessageGzhMapper, MessageGzh> implements IMessageGzhService {
    private static final Logger log = LoggerFactory.getLogger(MessageGzhServiceImpl.class);
    /**
     * The caller's vo is changed in place: queryKey and the trimmed personNo are wrapped in "%"
     * wildcards, so personNo " 2021 " becomes "%2021%". A row with a non-blank status gets its
     * display name from the "thirdpart_message_send_status" dictionary.
     */
    @Override
    public IPage<MessageGzhVO> selectMessageGzhPage(IPage<MessageGzhVO> page, MessageGzhVO vo) {
        if(StrUtil.isNotBlank(vo.getQueryKey())) {
            vo.setQueryKey("%"+vo.getQueryKey()+"%");
        }
        if(StrUtil.isNotBlank(vo.getPersonNo())) {
            vo.setPersonNo("%"+vo.getPersonNo().trim()+"%");
        }
        List<MessageGzhVO> vos = baseMapper.selectMessageGzhPage(page, vo);
        if (vos != null && !vos.isEmpty()) {
            vos.forEach(entity -> {
                if (StrUtil.isNotBlank(entity.getSendStatus())) {
                    entity.setSendStatusName(DictCache.getValue("thirdpart_message_send_status", entity.getSendStatus()));
                }
            });
        }
      return  page.setRecords(vos);
    }

    /**
     * The "rownum < 500" condition caps each run at 499 rows with status "0", and the method
     * returns how many were sent. The AtomicInteger is a counter the forEach lambda can change,
     * because it cannot change a plain local int.
     */
    @Override
    public int sendMessage() {

        AtomicInteger i = new AtomicInteger();
        List<MessageGzh> list = list(Wrappers.<MessageGzh>lambdaQuery().eq(MessageGzh::getSendStatus, "0").apply("rownum < {0}", 500));
        if (list != null && !list.isEmpty()) {
            list.forEach(entity -> {
                boolean b = sendMessage(entity);
                if(b){
                    i.getAndIncrement();
                }
            });
            return i.get();
        }
        return i.get();

    }

    /**
     * A null id returns false. An id with no row makes getById return null, which the private
     * method also answers with false.
     */
    @Override
    public boolean sendMessage(Long id) {

        if (id == null) {
            return false;
        }
        MessageGzh one = getById(id);
        return sendMessage(one);
    }

    /**
     * A null or empty list returns 0 without a query, and ids that match no row drop out of the
     * result.
     */
    @Override
    public int sendMessage(List<Long> idList) {

        AtomicInteger i = new AtomicInteger();
        if (idList == null || idList.isEmpty()) {
            return i.get();
        }
        List<MessageGzh> list = listByIds(idList);
        if (list != null && !list.isEmpty()) {
            list.forEach(message -> {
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
     * Rows without an id, and rows already at "1", are rejected before any network call, so this
     * path does not resend a row that is already marked sent.
     */
    private boolean sendMessage(MessageGzh message) {
        if (message == null || message.getId() == null) {
            return false;
        }
        if (StrUtil.equals(message.getSendStatus(), "1")) {
            return false;
        }
        //更新消息的状态
        if (StrUtil.isBlank(message.getOpenId())) {
            // Only a pending row is moved to "2". A row that has already failed keeps its status
            // and is not written again.
            if (StrUtil.equals("0", message.getSendStatus())) {
                message.setSendStatus("2");
                updateById(message);
            }
            return false;

        }
        String title = message.getTitle();
        String content = message.getContent();
        String personNo = message.getPersonNo();
        String mobileUrl = message.getMobileUrl();
        mobileUrl = MessageUrlRsaUtil.transcoding(mobileUrl,personNo);
        String openId = message.getOpenId();
        // A pending row is marked failed ("2"), so the next batch run does not fetch it again.
        if (StrUtil.hasBlank(title, content, personNo, openId)) {
            log.error("title={},content={},personNo={},openId={}", title, content, personNo, openId);
            if (StrUtil.equals("0", message.getSendStatus())) {
                message.setSendStatus("2");
                updateById(message);
            }
            return false;

        }
        // A missing or incomplete config returns false without saving the row, so a "0" row stays
        // eligible for the next batch run.
        JSONObject config = MessageConfigUtils.getJsonObjectByCode("wxgzh");
        if (config == null) {
            log.error("请检查第三方服务的v6门户的消息配置是否开启");
            return false;
        }
        String appId = config.getStr("app_id");
        String templateId = config.getStr("template_id");
        String titleKey = config.getStr("title_key");
        String contentKey = config.getStr("content_key");
        if (StrUtil.hasBlank(appId, templateId, titleKey, contentKey)) {
            log.error("请检查第三方服务的v6门户的消息配置appId={},templateId={},titleKey={}, contentKey={}", appId, templateId, titleKey, contentKey);
            return false;
        }
        Map<String,String> map = new HashMap<>();
        map.put(titleKey, title);
        map.put(contentKey, content);
        if("晚归未归消息推送".equals(title)){
            // 按“、”拆分各类人数，填入对应的模板字段
            map.clear();
            // In each "、" segment, "人" must be at index 2 or later. The first two characters pick
            // the field, and the characters before "人" are the count. For "正常10人、晚归3人", "10" goes
            // to character_string24 and "3" goes to character_string26. A segment with no "人"
            // gives index -1 and is skipped. Because the map was cleared, the configured title and
            // content keys are not sent.
            String[] split = content.split("、");
            for (String s : split) {
                int index = s.indexOf("人");
                if (index < 2) {
                    continue;
                }
                String type = s.substring(0, 2);
                String num = s.substring(2,index);
                if("正常".equals(type)){
                    map.put("character_string24",num);
                }
                if("晚归".equals(type)){
                    map.put("character_string26",num);
                }
                if("未归".equals(type)){
                    map.put("character_string27",num);
                }
                if("请假".equals(type)){
                    map.put("character_string25",num);
                }
            }
        }
        String str =
            WeChatMpTemplateMessageUtils.sendTemplateMessage(appId, templateId, openId, mobileUrl, map);
        // Any non-blank return value counts as success and is kept in the remark. The row is saved
        // as "1" on success, otherwise as "2".
        boolean isSuccess = StrUtil.isNotBlank(str);
        if (isSuccess) {
            message.setSendStatus("1");
            message.setRemark("微信公众号返回的消息id=" + str);
        } else {
            message.setSendStatus("2");
        }
        updateById(message);
        return isSuccess;
    }

}
