/*
 * Sends push messages to a campus platform over HTTP form posts and reports success only as a
 * boolean. One path posts a title, icon and link to a token-authenticated endpoint and checks
 * result_code. The other reads the endpoint, app name, icon and AES key from a JSON config,
 * encrypts the business payload and checks code_. Both methods are stateless, log failures instead
 * of throwing, and treat only the string "0" as success.
 */
package com.drarara.integrating.wmxy.utils;

import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.symmetric.AES;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WanXiaoMessageUtils {
    private static final Logger log = LoggerFactory.getLogger(WanXiaoMessageUtils.class);

    /**
     * @Description: 发送完美校园消息
     */
    public static boolean sendMessage(String accessToken, String content,
                                      String openUrl, String messageIcon) {
        try {
            Map<String, Object> map = new HashMap<>(4);
            map.put("title", content);
            map.put("icon", messageIcon);
            map.put("url", openUrl);
            // The literal placeholder in the query is replaced by the given token, so token abc
            // gives ...?access_token=abc.
            String url = "https://open.17wanxiao.com/api/1/message/push?access_token=accessToken"
                    .replace("accessToken", accessToken);
            String resultMsg = HttpUtil.post(url, map);
            // A null, empty or whitespace-only body counts as failure before any JSON parsing is
            // attempted.
            if (StrUtil.hasBlank(resultMsg)) {
                log.error("【完美校园消息推送失败】resultMsg={}", resultMsg);
                return false;
            }
            JSONObject jsonObject = JSONUtil.parseObj(resultMsg);
            String resultCode = jsonObject.getStr("result_code");
            if (StrUtil.equals("0",resultCode)) {
                return true;
            } else {
                log.error("【完美校园消息推送失败】resultCode={},message={}",
                        resultCode, jsonObject.getStr("message"));
                return false;
            }
        } catch (Exception e) {
            // Network, parse and other runtime errors end up here and fall through to the final
            // return false.
            e.printStackTrace();
            log.error("【完美校园消息推送失败】Exception={}", e.toString());
        }
        return false;
    }

    /**
     * @Description:第三方推送
     */
    public static boolean sendMessageByJpush(JSONObject wmxy,
                                             String title, String content, String studentNo, String url, String sendTime) {
        String appName = wmxy.getStr("app_name");
        String aesKey = wmxy.getStr("aes_key");
        String icon = wmxy.getStr("message_icon");
        String jPushUrl = wmxy.getStr("api_jpush_url");
        // All four config values are required, and a blank one aborts with false before any
        // payload is built.
        if (StrUtil.hasBlank(appName, aesKey, icon, jPushUrl)) {
            // 密钥只记录是否已配置，不输出明文
            log.error("appName={},aesKey={},icon={},jPushUrl={}",
                    appName, StrUtil.isBlank(aesKey) ? aesKey : "******", icon, jPushUrl);
            log.error("请检查第三方消息配置的完美校园配置");
            return false;
        }
        // url and sendTime are not checked here and go into the payload as given.
        if (StrUtil.hasBlank(title, content, studentNo)) {
            log.error("title={},content={},studentNo={}",
                    title, content, studentNo);
            return false;
        }
        String command = "VCARD_PUSH";
        //构建业务参数
        JSONObject json = new JSONObject();
        json.put("title", title);
        json.put("content", content);
        json.put("outid", studentNo);
        json.put("icon", icon);
        json.put("appName", appName);
        json.put("url", url);
        json.put("sendTime", sendTime);
        Map<String, Object> map = new HashMap<>(4);
        map.put("command", command);
        // customerCode is forwarded only when the config has a non-empty value; otherwise the form
        // carries just command and data.
        if (ObjectUtil.isNotEmpty(wmxy.getStr("customerCode"))) {
            map.put("customerCode", wmxy.getStr("customerCode"));
        }
        // The UTF-8 bytes of the key string are used directly as the AES key, so their length must
        // suit AES (16, 24 or 32). This line sits outside the try, so an unusable key throws to
        // the caller instead of returning false.
        AES aes = new AES(aesKey.getBytes(StandardCharsets.UTF_8));
        map.put("data", aes.encryptBase64(json.toString()));
        try {
            log.info("【完美校园】业务入参={}", json.toString());
            log.info("【完美校园】加密入参={}", map);
            String resultMsg = HttpUtil.post(jPushUrl, map);
            log.info("打印得返回信息={}", resultMsg);
            JSONObject jsonObject = JSONUtil.parseObj(resultMsg);
            // Success is decided by the code_ field; when it is not "0", message_ supplies the
            // logged error text.
            if (jsonObject.getStr("code_").equals("0")) {
                return true;
            }
            log.error("发送完美校园消息失败，错误信息：{}", jsonObject.getStr("message_"));
            return false;
        } catch (Exception e) {
            log.error("调用消息推送接口失败：错误信息：{}", e.toString());
            e.printStackTrace();
            return false;
        }
    }
}
