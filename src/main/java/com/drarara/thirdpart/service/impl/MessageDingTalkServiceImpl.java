/*
 * Sends DingTalk work notices stored as MessageDingTalk rows, then tracks their delivery
 * separately. The sendMessage overloads pass each row to the private sendMessage(MessageDingTalk),
 * which reads the ding_ding settings, gets an access token and submits the notice. A returned task
 * id moves the row to "3" and saves the id. updateSendMessageStatus later polls every "3" row that
 * has a task id and settles it as success or fail. querySendMessageStatus and
 * querySendMessageResult let a caller inspect a single task on demand, and each of these paths
 * repeats the configuration lookup and the token request on its own.
 */
package com.drarara.thirdpart.service.impl;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.drarara.integrating.dingding.utils.DingDingMessageUtils;
import com.drarara.integrating.dingding.utils.DingDingUtils;
import com.drarara.thirdpart.constant.ConstantMessage;
import com.drarara.thirdpart.entity.MessageDingTalk;
import com.drarara.thirdpart.mapper.MessageDingTalkMapper;
import com.drarara.thirdpart.service.IMessageDingTalkService;
import com.drarara.thirdpart.utils.MessageConfigUtils;
import com.drarara.thirdpart.utils.MessageUrlRsaUtil;
import com.drarara.thirdpart.vo.MessageDingTalkVO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.mp.basic.BasicServiceImpl;
import org.springblade.core.secure.utils.AuthUtil;
import org.springblade.core.tool.utils.DateUtil;
import org.springblade.system.cache.DictCache;
import org.springframework.stereotype.Service;

/**
 * 钉钉待发信息 服务实现类
 *
 */
@Service
public class MessageDingTalkServiceImpl extends BasicServiceImpl<MessageDingTalkMapper, MessageDingTalk> implements IMessageDingTalkService {
    private static final Logger log = LoggerFactory.getLogger(MessageDingTalkServiceImpl.class);

    @Override
    public IPage<MessageDingTalkVO> selectMessageDingTalkPage(IPage<MessageDingTalkVO> page, MessageDingTalkVO vo) {
        if (StrUtil.isNotBlank(vo.getQueryKey())) {
            vo.setQueryKey("%" + vo.getQueryKey() + "%");
        }
        if (StrUtil.isNotBlank(vo.getPersonNo())) {
            vo.setPersonNo("%" + vo.getPersonNo().trim() + "%");
        }
        List<MessageDingTalkVO> vos = baseMapper.selectMessageDingTalkPage(page, vo);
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
        List<MessageDingTalk> list = list(Wrappers.<MessageDingTalk>lambdaQuery()
                .eq(MessageDingTalk::getSendStatus, ConstantMessage.MESSAGE_SEND_STATUS_WAIT)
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
        MessageDingTalk one = this.getById(id);
        return sendMessage(one);
    }

    @Override
    public int sendMessage(List<Long> idList) {
        AtomicInteger successCount = new AtomicInteger();
        if (idList == null || idList.isEmpty()) {
            return successCount.get();
        }
        List<MessageDingTalk> list = this.listByIds(idList);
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

    @Override
    public boolean updateSendMessageStatus() {
        JSONObject dingDing = MessageConfigUtils.getJsonObjectByCode("ding_ding");
        if (dingDing == null) {
            log.error("请检查第三方服务的钉钉的消息配置是否开启");
            return false;
        }
        String agentId = dingDing.getStr("agent_id");
        String appKey = dingDing.getStr("app_key");
        String appSecret = dingDing.getStr("app_secret");

        if (StrUtil.hasBlank(agentId, appKey, appSecret)) {
            // The secret is logged as ****** whenever it has a value. A blank secret is logged as
            // it is, so the log still shows which field is missing.
            log.error("请检查第三方服务的钉钉的消息配置 agentId={},appKey={},appSecret={}", agentId, appKey,
                    StrUtil.isBlank(appSecret) ? appSecret : "******");
            return false;
        }

        String accessToken = DingDingUtils.getAccessTokenStr(appKey, appSecret);
        if (StrUtil.isBlank(accessToken)) {
            log.error("获取token 失败,消息无法发送");
            return false;
        }
        // 查询发送中(3)且有taskId的消息
        List<MessageDingTalk> list = list(Wrappers.<MessageDingTalk>lambdaQuery()
                .eq(MessageDingTalk::getSendStatus, "3")
                .isNotNull(MessageDingTalk::getTaskId));
        List<MessageDingTalk> updateList = new ArrayList<>();
        if (list != null && !list.isEmpty()) {
            // Each task is queried separately. A completed task is marked "1" or "2" by its result;
            // any other row stays at "3" until 24 hours after creation, then it is marked "2".
            list.forEach(entity -> {
                // A null response gives a null status, which falls through to the 24-hour check,
                // so an unanswered query only settles the row once it is old enough. A row with no
                // createTime fails that check and stays at "3".
                JSONObject jsonObject = DingDingMessageUtils.querySendMessageStatus(accessToken, agentId, entity.getTaskId());
                String status = jsonObject == null ? null : jsonObject.getStr("status");
                // 2 已完成
                if (StrUtil.equals("2", status)) {
                    // 查询发送结果
                    boolean success = DingDingMessageUtils.querySendMessageResults(accessToken, agentId, entity.getTaskId());
                    entity.setSendStatus(success ? ConstantMessage.MESSAGE_SEND_STATUS_SUCCESS : ConstantMessage.MESSAGE_SEND_STATUS_FAIL);
                    entity.setUpdateTime(DateUtil.now());
                    entity.setUpdateUser(AuthUtil.getUserId());
                    updateList.add(entity);
                } else if (entity.getCreateTime() != null
                        && DateUtil.plusHours(entity.getCreateTime(), 24L).before(DateUtil.now())) {
                    entity.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_FAIL);
                    entity.setUpdateTime(DateUtil.now());
                    entity.setUpdateUser(AuthUtil.getUserId());
                    updateList.add(entity);
                }
            });
        }
        if (updateList.isEmpty()) {
            log.info("【钉钉消息】：没有要更新的消息状态");
            return false;
        }
        return this.updateBatchById(updateList);
    }

    @Override
    public String querySendMessageStatus(Long id) throws Exception {
        JSONObject dingDing = MessageConfigUtils.getJsonObjectByCode("ding_ding");
        if (dingDing == null) {
            log.error("请检查第三方服务的钉钉的消息配置是否开启");
            throw new Exception("请检查第三方服务的钉钉的消息配置是否开启");
        }
        String agentId = dingDing.getStr("agent_id");
        String appKey = dingDing.getStr("app_key");
        String appSecret = dingDing.getStr("app_secret");
        if (StrUtil.hasBlank(agentId, appKey, appSecret)) {
            log.error("请检查第三方服务的钉钉的消息配置 agentId={},appKey={},appSecret={}", agentId, appKey,
                    StrUtil.isBlank(appSecret) ? appSecret : "******");
            throw new Exception("请检查第三方服务的消息中心配置->钉钉的消息配置");
        }
        String accessToken = DingDingUtils.getAccessTokenStr(appKey, appSecret);
        if (StrUtil.isBlank(accessToken)) {
            log.error("获取token 失败,消息无法发送");
            throw new Exception("获取token 失败,消息无法发送");
        }
        MessageDingTalk entity = this.getById(id);
        if (entity == null) {
            log.error("该消息不存在");
            throw new Exception("该消息不存在");
        }
        if (StrUtil.isBlank(entity.getTaskId())) {
            log.info("该消息缺少发送任务id");
            throw new Exception("该消息缺少发送任务id");
        }

        // 任务创建超过24小时后不再查询
        Date date = DateUtil.plusHours(entity.getCreateTime(), 24L);
        Date now = DateUtil.now();
        if (date.before(now)) {
            log.error("距离任务创建已超过24小时，无法查询发送状态");
            throw new Exception("距离任务创建已超过24小时，无法查询发送状态");
        }
        JSONObject jsonObject = DingDingMessageUtils.querySendMessageStatus(accessToken, agentId, entity.getTaskId());
        if (jsonObject == null) {
            log.error("查询失败");
            throw new Exception("查询失败");
        }
        return jsonObject.getStr("status");
    }

    @Override
    public String querySendMessageResult(Long id) throws Exception {
        JSONObject dingDing = MessageConfigUtils.getJsonObjectByCode("ding_ding");
        if (dingDing == null) {
            log.error("请检查第三方服务的钉钉的消息配置是否开启");
            throw new Exception("请检查第三方服务的钉钉的消息配置是否开启");
        }
        String agentId = dingDing.getStr("agent_id");
        String appKey = dingDing.getStr("app_key");
        String appSecret = dingDing.getStr("app_secret");

        if (StrUtil.hasBlank(agentId, appKey, appSecret)) {
            log.error("请检查第三方服务的钉钉的消息配置 agentId={},appKey={},appSecret={}", agentId, appKey,
                    StrUtil.isBlank(appSecret) ? appSecret : "******");
            throw new Exception("请检查第三方服务的钉钉的消息配置是否正确");
        }

        String accessToken = DingDingUtils.getAccessTokenStr(appKey, appSecret);
        if (StrUtil.isBlank(accessToken)) {
            log.error("获取token 失败,消息无法发送");
            throw new Exception("获取token 失败,消息无法发送");
        }
        MessageDingTalk entity = this.getById(id);
        if (entity == null) {
            log.error("该消息不存在");
            throw new Exception("该消息不存在");
        }
        if (StrUtil.isBlank(entity.getTaskId())) {
            log.info("该消息无发送任务id");
            throw new Exception("该消息缺少发送任务id");
        }
        Date date = DateUtil.plusHours(entity.getCreateTime(), 24L);
        Date now = DateUtil.now();
        if (date.before(now)) {
            log.error("距离任务创建已超过24小时，无法查询发送状态");
            throw new Exception("距离任务创建已超过24小时，无法查询发送状态");
        }
        JSONObject jsonObject = DingDingMessageUtils.querySendMessageResult(accessToken, agentId, entity.getTaskId());
        if (jsonObject == null) {
            log.error("查询失败");
            throw new Exception("查询失败");
        }
        return jsonObject.toString();
    }

    /**
     * Returns false without any write for a null or id-less row, and skips rows already at the
     * success status so they are not sent twice. Any other status, including fail or "3", is
     * submitted again.
     */
    private boolean sendMessage(MessageDingTalk message) {
        if (message == null || message.getId() == null) {
            return false;
        }

        if (StrUtil.equals(message.getSendStatus(), ConstantMessage.MESSAGE_SEND_STATUS_SUCCESS)) {
            return false;
        }

        if (StrUtil.isBlank(message.getDingTalkUserId())) {
            // A row without a DingTalk user id is marked failed only if it was waiting, so the
            // batch query stops returning it. Rows in other statuses are left as they are.
            if (StrUtil.equals(ConstantMessage.MESSAGE_SEND_STATUS_WAIT, message.getSendStatus())) {
                message.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_FAIL);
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
        String dingTalkUserId = message.getDingTalkUserId();
        // Unlike the missing-user case, a blank title, content or personNo leaves the status
        // unchanged, so a waiting row is fetched again by every later batch run.
        if (StrUtil.hasBlank(title, content, personNo, dingTalkUserId)) {
            log.error("title={},content={},personNo={},openId={}", title, content, personNo, dingTalkUserId);
            return false;
        }
        JSONObject dingDing = MessageConfigUtils.getJsonObjectByCode("ding_ding");
        if (dingDing == null) {
            log.error("请检查第三方服务的钉钉的消息配置是否开启");
            return false;
        }
        String agentId = dingDing.getStr("agent_id");
        String appKey = dingDing.getStr("app_key");
        String appSecret = dingDing.getStr("app_secret");

        if (StrUtil.hasBlank(agentId, appKey, appSecret)) {
            log.error("请检查第三方服务的钉钉的消息配置 agentId={},appKey={},appSecret={}", agentId, appKey,
                    StrUtil.isBlank(appSecret) ? appSecret : "******");
            return false;
        }
        // getAccessTokenStr is called once for each message, so a batch run requests a token for
        // every row it sends.
        String accessToken = DingDingUtils.getAccessTokenStr(appKey, appSecret);
        if (StrUtil.isBlank(accessToken)) {
            log.error("获取token 失败,消息无法发送");
            return false;
        }

        String taskId = DingDingMessageUtils.sendMessageByWorkNotice(agentId, accessToken, dingTalkUserId, null, mobileUrl,
                title, content);
        // A non-blank task id only means DingTalk accepted the notice. The row moves to "3" with
        // the task id stored, so that updateSendMessageStatus can settle it later. A blank id
        // marks the row failed at once.
        boolean isSuccess = StrUtil.isNotBlank(taskId);
        if (isSuccess) {
            message.setSendStatus("3");
            message.setRemark("消息已发送，等待查询发送状态");
            message.setTaskId(taskId);
        } else {
            message.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_FAIL);
        }
        this.updateById(message);
        return isSuccess;
    }
}
