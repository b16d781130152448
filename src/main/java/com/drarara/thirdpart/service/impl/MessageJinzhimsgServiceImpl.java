/*
 * Sends stored MessageJinzhimsg rows to the HTTP message endpoint named in the "jinzhi" config,
 * and pages or deletes those rows. The batch, single-id and id-list entry points all end in the
 * private sendMessage(MessageJinzhimsg). That method builds a MessageJinzhimsgDTO for one receiver
 * and signs it with an MD5 of the access token, school code and person number. It then posts the
 * DTO through postMsg. The JSON "status" field of the response decides whether the row is saved as
 * SUCCESS or FAIL.
 */
package com.drarara.thirdpart.service.impl;

import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.digest.DigestUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.drarara.basedata.feign.IStudentClient;
import com.drarara.thirdpart.constant.ConstantMessage;
import com.drarara.thirdpart.dto.MessageJinzhimsgDTO;
import com.drarara.thirdpart.dto.MessageReceiversJinzhimsgDTO;
import com.drarara.thirdpart.entity.MessageJinzhimsg;
import com.drarara.thirdpart.mapper.MessageJinzhimsgMapper;
import com.drarara.thirdpart.service.IMessageJinzhimsgService;
import com.drarara.thirdpart.utils.MessageConfigUtils;
import com.drarara.thirdpart.vo.MessageJinzhimsgVO;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.mp.basic.BasicServiceImpl;
import org.springblade.core.tool.api.ResultCode;
import org.springblade.system.user.feign.IUserClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 服务实现类
 *
 *
 */
@Service
public class MessageJinzhimsgServiceImpl extends BasicServiceImpl<MessageJinzhimsgMapper, MessageJinzhimsg> implements IMessageJinzhimsgService {
    private static final Logger log = LoggerFactory.getLogger(MessageJinzhimsgServiceImpl.class);
    @Autowired
    private IStudentClient studentClient;
    @Autowired
    private IUserClient userClient;

    /**
     * The caller's object is changed in place: queryKey and the trimmed personNo become
     * "%"-wrapped patterns before the mapper query runs.
     */
    @Override
    public IPage<MessageJinzhimsgVO> selectMessageJinzhimsgPage(IPage<MessageJinzhimsgVO> page, MessageJinzhimsgVO messageJinzhimsg) {
        if(StrUtil.isNotBlank(messageJinzhimsg.getQueryKey())) {
            messageJinzhimsg.setQueryKey("%"+messageJinzhimsg.getQueryKey()+"%");
        }
        if(StrUtil.isNotBlank(messageJinzhimsg.getPersonNo())) {
            messageJinzhimsg.setPersonNo("%"+messageJinzhimsg.getPersonNo().trim()+"%");
        }
        return page.setRecords(baseMapper.selectMessageJinzhimsgPage(page, messageJinzhimsg));
    }

    /**
     * The delete runs in a transaction that rolls back on any Exception.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean deleteById(Long id) {
        return removeById(id);
    }

    /**
     * Takes at most 499 WAIT rows per run. Returns how many sends the remote service answered with
     * the success status.
     */
    @Override
    public int sendMessage() {

        AtomicInteger i = new AtomicInteger();
        List<MessageJinzhimsg> list = list(Wrappers.<MessageJinzhimsg>lambdaQuery().eq(MessageJinzhimsg::getSendStatus, ConstantMessage.MESSAGE_SEND_STATUS_WAIT).apply("rownum < {0}", 500));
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
     * A null id, or an id with no row, returns false.
     */
    @Override
    public boolean sendMessage(Long id) {

        if (id == null) {
            return false;
        }
        MessageJinzhimsg one = getById(id);
        return sendMessage(one);
    }

    /**
     * A null or empty list returns 0 before any query is run.
     */
    @Override
    public int sendMessage(List<Long> idList) {

        AtomicInteger i = new AtomicInteger();
        if (idList == null || idList.isEmpty()) {
            return i.get();
        }
        List<MessageJinzhimsg> list = listByIds(idList);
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

    private boolean sendMessage(MessageJinzhimsg message) {

        if (message == null || message.getId() == null) {
            return false;
        }
        if (StrUtil.equals(message.getSendStatus(), ConstantMessage.MESSAGE_SEND_STATUS_SUCCESS)) {
            return false;
        }
        // When the config is missing, the method returns false before any update, so the row keeps
        // its current status.
        JSONObject jinzhiConfig = MessageConfigUtils.getJsonObjectByCode("jinzhi");
        if (jinzhiConfig == null) {
            return false;
        }
        String msgUrl = jinzhiConfig.getStr("msgUrl");
        String schoolCode = jinzhiConfig.getStr("schoolCode");
        String appId = jinzhiConfig.getStr("appId");
        String accessToken = jinzhiConfig.getStr("accessToken");
        String firstReceiver = message.getPersonNo();


        // The config is copied by serializing and re-parsing it. Masking accessToken in the copy
        // for the log therefore leaves jinzhiConfig, which supplies the real token below,
        // unchanged.
        JSONObject logConfig = JSONUtil.parseObj(JSONUtil.toJsonStr(jinzhiConfig));
        logConfig.set("accessToken", "******");
        log.info("获取消息配置：{}",logConfig);
        // concat(true, ...) turns a null part into an empty string. So with schoolCode "S1",
        // person "P9" and token "T", the digest is the MD5 hex of "TS1P9".
        String sign = DigestUtil.md5Hex(StrUtil.concat(true, accessToken, schoolCode, firstReceiver));
        MessageJinzhimsgDTO dto = new MessageJinzhimsgDTO();
        //获取学号或者职工号
        List<MessageReceiversJinzhimsgDTO> receivers = new ArrayList<>();
        // The person number serves as both the only receiver and the signed firstReceiver, so the
        // two always agree.
        MessageReceiversJinzhimsgDTO receiversJinzhimsgDTO = new MessageReceiversJinzhimsgDTO();
        receiversJinzhimsgDTO.setUserId(message.getPersonNo());
        receivers.add(receiversJinzhimsgDTO);
        dto.setSubject(message.getTitle());
        dto.setSendType("0");
        dto.setSchoolCode(schoolCode);
        dto.setSign(sign);
        dto.setAppId(appId);
        dto.setContent(message.getContent());
        dto.setPcUrl(message.getUrl());
        dto.setMobileUrl(message.getMobileUrl());
        dto.setTagId("1012");
        dto.setReceivers(receivers);
        dto.setSendNow(1);
        log.info("组装jinzhi消息请求：{}",JSONUtil.toJsonStr(dto));
        // The DTO is serialized with fastjson and then re-parsed into a Hutool JSONObject. This
        // means the request body follows fastjson's property naming, and fastjson by default
        // leaves out null fields.
        JSONObject result = postMsg(msgUrl, JSONUtil.parseObj(JSON.toJSONString(dto)),appId,accessToken);
        log.info("jinzhi消息发送返回结果：{}",result);
        // A null result, which postMsg returns on a blank body or an exception, and a response
        // without "status" are both saved as FAIL.
        if(result == null){
            message.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_FAIL);
            updateById(message);
            return false;
        }
        if(result.get("status") == null){
            message.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_FAIL);
            updateById(message);
            return false;
        }
        // Only a status equal to ResultCode.SUCCESS's code counts as sent. Every other value is
        // saved as FAIL.
        if (ResultCode.SUCCESS.getCode() == result.getInt("status")) {
            message.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_SUCCESS);
            updateById(message);
            return true;
        } else {
            message.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_FAIL);
            updateById(message);
            return false;
        }
    }

    /**
     * Posts the JSON with appId and accessToken as headers and a 10000 ms timeout, then parses the
     * body as a JSON object. A blank body returns null. Any exception, including an unparseable
     * body, is logged by its message and also yields null.
     */
    public JSONObject postMsg(String url,JSONObject reqJson,String appId,String accessToken) {
        String result = null;
        try {
            result = HttpUtil.createPost(url).contentType("application/json").header("appId",appId).header("accessToken",accessToken).body(reqJson.toString()).timeout(10000).execute().body();
            if (!StrUtil.isNotBlank(result)) {
                return null;
            }
            return JSONUtil.parseObj(result);
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        return null;
    }


}
