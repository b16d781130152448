/*
 * Sends stored MessageEmail rows through SendEmailMessageUtils using the SMTP settings from the
 * "email" config, and pages through the rows for display. The batch, single-id and id-list entry
 * points all pass through the private sendMessage(MessageEmail), which checks the row and the
 * config, sends, then saves the new status. The ConstantMessage status constants are the shared
 * state: the batch reads WAIT rows, and SUCCESS rows are skipped.
 */
package com.drarara.thirdpart.service.impl;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.drarara.thirdpart.constant.ConstantMessage;
import com.drarara.thirdpart.entity.MessageEmail;
import com.drarara.thirdpart.mapper.MessageEmailMapper;
import com.drarara.thirdpart.service.IMessageEmailService;
import com.drarara.thirdpart.utils.MessageConfigUtils;
import com.drarara.thirdpart.utils.SendEmailMessageUtils;
import com.drarara.thirdpart.vo.MessageEmailVO;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.mp.basic.BasicServiceImpl;
import org.springblade.system.cache.DictCache;
import org.springframework.stereotype.Service;

/**
 * 服务实现类
 *
 *
 */
@Service
public class MessageEmailServiceImpl extends BasicServiceImpl<MessageEmailMapper, MessageEmail> implements IMessageEmailService {
    private static final Logger log = LoggerFactory.getLogger(MessageEmailServiceImpl.class);
    /**
     * The caller's vo is changed in place: queryKey and the trimmed personNo get "%" on both
     * sides. A row with a non-blank status gets its name from the "thirdpart_message_send_status"
     * dictionary.
     */
    @Override
    public IPage<MessageEmailVO> selectMessageEmailPage(IPage<MessageEmailVO> page, MessageEmailVO vo) {
        if(StrUtil.isNotBlank(vo.getQueryKey())) {
            vo.setQueryKey("%"+vo.getQueryKey()+"%");
        }
        if(StrUtil.isNotBlank(vo.getPersonNo())) {
            vo.setPersonNo("%"+vo.getPersonNo().trim()+"%");
        }
        List<MessageEmailVO> vos = baseMapper.selectMessageEmailPage(page, vo);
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
     * Takes at most 499 WAIT rows per run and returns the number of successful sends. The
     * AtomicInteger only gives the lambda a counter it can change.
     */
    @Override
    public int sendMessage() {

        AtomicInteger i = new AtomicInteger();
        List<MessageEmail> list = list(Wrappers.<MessageEmail>lambdaQuery().eq(MessageEmail::getSendStatus, ConstantMessage.MESSAGE_SEND_STATUS_WAIT).apply("rownum < {0}", 500));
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
     * Both a null id and an id with no row end as false.
     */
    @Override
    public boolean sendMessage(Long id) {

        if (id == null) {
            return false;
        }
        MessageEmail one = getById(id);
        return sendMessage(one);
    }

    /**
     * A null or empty list returns 0 without a query, and unknown ids are dropped by listByIds.
     */
    @Override
    public int sendMessage(List<Long> idList) {

        AtomicInteger i = new AtomicInteger();
        if (idList == null || idList.isEmpty()) {
            return i.get();
        }
        List<MessageEmail> list = listByIds(idList);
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
     * Only rows that have an id and are not yet SUCCESS go on to be sent.
     */
    private boolean sendMessage(MessageEmail message) {
        if (message == null || message.getId() == null) {
            return false;
        }
        if (StrUtil.equals(message.getSendStatus(), ConstantMessage.MESSAGE_SEND_STATUS_SUCCESS)) {
            return false;
        }
        //更新消息的状态
        if (StrUtil.isBlank(message.getEmail())) {
            // A blank address fails only a WAIT row. Rows in other states are returned as they
            // are, without an update.
            if (StrUtil.equals(ConstantMessage.MESSAGE_SEND_STATUS_WAIT, message.getSendStatus())) {
                message.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_FAIL);
                updateById(message);
            }
            return false;

        }
        String title = message.getTitle();
        String content = message.getContent();
        String personNo = message.getPersonNo();
        String email = message.getEmail();
        // A missing field marks the row failed ("2"), so the batch query does not pick it again.
        if (StrUtil.hasBlank(title, content, personNo, email)) {
            log.error("title={},content={},personNo={},email={}", title, content, personNo, email);
            // Unlike the blank-address case, this path saves FAIL whatever the row's previous
            // status was.
            message.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_FAIL);
            updateById(message);
            return false;
        }

        // A missing or incomplete config returns false without changing the row, so WAIT rows come
        // back on the next batch run.
        JSONObject config = MessageConfigUtils.getJsonObjectByCode("email");
        if (config == null) {
            log.error("请检查第三方服务的邮件的消息配置是否开启");
            return false;
        }
        String host = config.getStr("HOST");
        String port = config.getStr("PORT");
        String form = config.getStr("FORM");
        String user = config.getStr("USER");
        String pass = config.getStr("PASS");
        if (StrUtil.hasBlank(host, port, form, user, pass)) {
            // The password is logged as "******" when it is set. A blank one is printed as it is.
            log.error("请检查第三方服务的邮箱发送的消息配置host={},port={},form={}, user={},pass={}", host, port, form, user, StrUtil.isBlank(pass) ? pass : "******");
            return false;
        }
        String str = "";
        boolean isSuccess = false;
        try {
            // The port is parsed inside the try, so a value such as "25a" throws
            // NumberFormatException. The catch then marks the row FAIL and leaves isSuccess false.
            str = SendEmailMessageUtils.sendEmail(host, Integer.valueOf(port.trim()), form, user, pass, email, title, content, false);
            isSuccess = StrUtil.isNotBlank(str);
            if (isSuccess) {
                message.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_SUCCESS);
                message.setRemark("发送邮箱返回的消息标记=" + str);
            } else {
                message.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_FAIL);
            }
        } catch (Exception e) {
            log.error("发送邮件失败", e);
            message.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_FAIL);
        }
        // Every path that gets this far saves the row, whether it succeeded, got a blank return or
        // threw.
        updateById(message);
        return isSuccess;
    }

}
