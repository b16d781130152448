/*
 * Sends template messages and lists templates for the WeChat official account whose service is
 * registered under an appId in WxMpConfiguration. Both methods look up that service first and
 * return an empty value when the appId is not configured. WeChat API errors are caught and not
 * rethrown, so callers get a null message id or an empty list instead of an exception.
 */
package com.drarara.wechat.mp.utils;

import cn.hutool.core.util.StrUtil;

import com.drarara.wechat.mp.config.WxMpConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.chanjar.weixin.common.error.WxErrorException;
import me.chanjar.weixin.mp.api.WxMpService;
import me.chanjar.weixin.mp.bean.template.WxMpTemplate;
import me.chanjar.weixin.mp.bean.template.WxMpTemplateData;
import me.chanjar.weixin.mp.bean.template.WxMpTemplateMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeChatMpTemplateMessageUtils {

    private static final Logger log = LoggerFactory.getLogger(WeChatMpTemplateMessageUtils.class);

    /**
     * 具有模板消息发送权限
     * 根据 appId 公众号发送模板消息
     *
     * @return templateId
     */
    public static String sendTemplateMessage(String appId, String templateId, String toUser, String url, Map<String, String> maps) {
        //获取当前公众号操作对象
        WxMpService wxMpService = WxMpConfiguration.getMpServices().get(appId);
        // An unconfigured appId returns "", while a failed API call returns null, so callers can
        // tell the two cases apart.
        if (wxMpService == null) {
            log.error("请检查第三方服务-微信公众号配置 appId={}的消息是否接入", appId);
            return "";
        }
        WxMpTemplateMessage wechatMessageTemplate = new WxMpTemplateMessage();
        //接收者
        wechatMessageTemplate.setToUser(toUser);
        //点击模板消息要访问的网址
        wechatMessageTemplate.setUrl(url);
        //公众号里模板消息 ID
        wechatMessageTemplate.setTemplateId(templateId);
        // Each map entry becomes one template data field, with the key as the field name. A null
        // maps throws NullPointerException here.
        for (Map.Entry<String, String> map : maps.entrySet()) {
            WxMpTemplateData wechatTemplateData = new WxMpTemplateData(map.getKey(), map.getValue());
            //修改消息为蓝色的数据
            if ("remark".equals(wechatTemplateData.getName())) {
                wechatTemplateData.setColor("#173177");
            }
            wechatMessageTemplate.addData(wechatTemplateData);
        }
        String msgId = null;
        try {
            //发送模板消息
            log.info("打印发送的微信消息内容message={}", wechatMessageTemplate);
            // This returns the message id from the API. On WxErrorException the stack trace is
            // printed and msgId stays null.
            msgId = wxMpService.getTemplateMsgService().sendTemplateMsg(wechatMessageTemplate);
        } catch (WxErrorException e) {
            e.printStackTrace();
        }
        return msgId;
    }

    /**
     * 获取公众号本公众号消息模板列表
     */
    public static List<WxMpTemplate> getTemplateList(String appId) {

        // A blank appId yields a new empty list without looking up any service.
        if (StrUtil.isBlank(appId)) {
            log.error("参数 appId 不能为空");
            return new ArrayList<>();
        }

        //获取当前公众号操作对象
        WxMpService wxMpService = WxMpConfiguration.getMpServices().get(appId);
        if (wxMpService == null) {
            log.error("请检查第三方服务-微信公众号配置 appId={} 公众号否接入", appId);
            return new ArrayList<>();
        }

        List<WxMpTemplate> templateList = null;
        try {
            // getAllPrivateTemplate fetches the templates added to this account.
            templateList = wxMpService.getTemplateMsgService().getAllPrivateTemplate();
        } catch (WxErrorException e) {
            e.printStackTrace();
            log.error("获取appId = {} 的公众号消息模板列表出错，错误信息={}", appId, e.toString());
            // Failures also yield an empty list, so an empty result cannot be told apart from an
            // account with no templates.
            templateList = new ArrayList<>();
        }
        return templateList;
    }

}
