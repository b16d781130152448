/*
 * Sends pending WeChat official-account template messages stored as MessageGzh rows, and pages
 * through those rows for display. The batch, single-id and id-list sendMessage overloads load rows
 * and pass each one to the private sendMessage(MessageGzh). That method checks the row, reads the
 * wxgzh settings from MessageConfigUtils, calls WeChatMpTemplateMessageUtils and writes the
 * outcome back with updateById. Send status is kept on the row itself: the batch run only picks up
 * "0", a returned message id sets "1", and most failures set "2".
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
 * 微信公众号待发消息 服务实现类
 */
@Service
public class MessageGzhServiceImpl extends BasicServiceImpl<MessageGzhMapper, MessageGzh>
        implements IMessageGzhService {
    private static final Logger log = LoggerFactory.getLogger(MessageGzhServiceImpl.class);

    @Override
    public IPage<MessageGzhVO> selectMessageGzhPage(IPage<MessageGzhVO> page, MessageGzhVO vo) {
        if (StrUtil.isNotBlank(vo.getQueryKey())) {
            vo.setQueryKey("%" + vo.getQueryKey() + "%");
        }
        if (StrUtil.isNotBlank(vo.getPersonNo())) {
            vo.setPersonNo("%" + vo.getPersonNo().trim() + "%");
        }
        List<MessageGzhVO> vos = baseMapper.selectMessageGzhPage(page, vo);
        if (vos != null && !vos.isEmpty()) {
            vos.forEach(entity -> {
                if (StrUtil.isNotBlank(entity.getSendStatus())) {
                    entity.setSendStatusName(DictCache.getValue("thirdpart_message_send_status",
                            entity.getSendStatus()));
                }

            });
        }
        return page.setRecords(vos);
    }

    @Override
    public int sendMessage() {
        AtomicInteger successCount = new AtomicInteger();
        List<MessageGzh> list = list(Wrappers.<MessageGzh>lambdaQuery()
                .eq(MessageGzh::getSendStatus, "0")
                .apply("rownum < {0}", 500));

        if (list == null || list.isEmpty()) {
            return successCount.get();
        }
        list.forEach(entity -> {
            boolean b = sendMessage(entity);
            if (b) {
                successCount.getAndIncrement();
            }
        });

        return successCount.get();
    }

    @Override
    public boolean sendMessage(Long id) {
        if (id == null) {
            return false;
        }
        MessageGzh one = this.getById(id);
        return sendMessage(one);
    }

    @Override
    public int sendMessage(List<Long> idList) {
        AtomicInteger successCount = new AtomicInteger();
        if (idList == null || idList.isEmpty()) {
            return successCount.get();
        }
        List<MessageGzh> list = this.listByIds(idList);
        if (list == null || list.isEmpty()) {
            return successCount.get();
        }
        list.forEach(message -> {
            boolean b = sendMessage(message);
            if (b) {
                successCount.getAndIncrement();
            }
        });
        return successCount.get();
    }

    /**
     * Returns false without touching the row when it is null or has no id. Only status "1" is
     * skipped, so a row already marked "2" that is passed in by id is sent again.
     */
    private boolean sendMessage(MessageGzh message) {
        if (message == null || message.getId() == null) {
            return false;
        }
        if (StrUtil.equals(message.getSendStatus(), "1")) {
            return false;
        }

        if (StrUtil.isBlank(message.getOpenId())) {
            // 如果此前状态为0  设置为2
            if (StrUtil.equals("0", message.getSendStatus())) {
                message.setSendStatus("2");
                this.updateById(message);
            }
            return false;
        }
        String title = message.getTitle();
        String content = message.getContent();
        String personNo = message.getPersonNo();
        String mobileUrl = message.getMobileUrl();
        // 对跳转链接进行转码
        mobileUrl = MessageUrlRsaUtil.transcoding(mobileUrl, personNo);
        String openId = message.getOpenId();
        // A pending row "0" is saved as "2", so later batch runs do not fetch it again.
        if (StrUtil.hasBlank(title, content, personNo, openId)) {
            log.error("title={},content={},personNo={},openId={}", title, content, personNo, openId);
            if (StrUtil.equals("0", message.getSendStatus())) {
                message.setSendStatus("2");
                this.updateById(message);
            }
            return false;
        }
        // A missing or incomplete wxgzh configuration returns false without changing the status,
        // so a "0" row stays pending and the next batch run retries it.
        JSONObject wxgzhConfig = MessageConfigUtils.getJsonObjectByCode("wxgzh");
        if (wxgzhConfig == null) {
            log.error("请检查第三方服务的v6门户的消息配置是否开启");
            return false;
        }
        String appId = wxgzhConfig.getStr("app_id");
        String templateId = wxgzhConfig.getStr("template_id");
        String titleKey = wxgzhConfig.getStr("title_key");
        String contentKey = wxgzhConfig.getStr("content_key");

        if (StrUtil.hasBlank(appId, templateId, titleKey, contentKey)) {
            log.error("请检查第三方服务的v6门户的消息配置appId={},templateId={},titleKey={}, contentKey={}", appId,
                    templateId, titleKey, contentKey);
            return false;
        }
        // The template data is keyed by the configured title_key and content_key, so the field
        // names the template expects come from configuration rather than from code.
        Map<String, String> map = new HashMap<>();
        map.put(titleKey, title);
        map.put(contentKey, content);
        String msgId = WeChatMpTemplateMessageUtils.sendTemplateMessage(appId, templateId, openId, mobileUrl, map);
        // Only a non-blank message id counts as success. In that case status "1" is set and the id
        // is stored in remark; otherwise the status is "2". Both outcomes are saved by the
        // updateById that follows.
        boolean isSuccess = StrUtil.isNotBlank(msgId);
        if (isSuccess) {
            message.setSendStatus("1");
            message.setRemark("微信公众号返回的消息id=" + msgId);
        } else {
            message.setSendStatus("2");
        }
        this.updateById(message);
        return isSuccess;
    }
}
