/*
 * Sends DingTalk work-notice link messages and queries their delivery, all through form-encoded
 * POSTs whose URL gets the access token substituted into the ACCESS_TOKEN placeholder.
 * sendMessageByWorkNotice returns the task id that the query methods take, so a caller sends first
 * and then polls progress or reads the result with the same agent id and token. Every remote
 * failure, whether a non-zero errcode, a parse error or an I/O error, is logged and turned into
 * null, and querySendMessageResults reduces the result to a boolean.
 */
package com.drarara.integrating.dingding.utils;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 钉钉消息工具类
 */
public class DingDingMessageUtils {
    private final static Logger log = LoggerFactory.getLogger(DingDingMessageUtils.class);

    /**
     * 发送链接工作通知
     *
     * @param agentId    应用ID
     * @param accessToken AccessToken
     * @param userId   接收者的用户userid列表
     * @param picUrl     图片URL
     * @param messageUrl 消息链接
     * @param title      消息标题
     * @param text       消息描述
     * @return 返回任务id
     */
    public static String sendMessageByWorkNotice(String agentId, String accessToken, String userId, String picUrl, String messageUrl,
                                                 String title, String text) {
        // Form fields for the async send call: userid_list gets the given string unchanged and
        // agent_id names the sending app.
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("userid_list", userId);
        requestMap.put("agent_id", agentId);
        Map<String, Object> msg = new HashMap<>();
        // Only the link message type is built; its four fields are nested under link inside msg.
        msg.put("msgtype", "link");
        Map<String, Object> link = new HashMap<>();
        link.put("messageUrl", messageUrl);
        link.put("picUrl", picUrl);
        link.put("title", title);
        link.put("text", text);
        msg.put("link", link);
        // the form field msg carries the message as JSON text
        requestMap.put("msg", JSONUtil.toJsonStr(msg));
        String requestUrl = DingDingConstant.POST_SEND_MESSAGE_URL;
        // 替换token
        requestUrl = requestUrl.replaceAll("ACCESS_TOKEN", accessToken);
        try {
            String result = HttpUtil.post(requestUrl, requestMap);
            // The raw response is logged before parsing, so the task id or error text appears in
            // the log even when parsing fails.
            log.info("result={}", result);
            JSONObject jsonObject = JSONUtil.parseObj(result);
            // errcode is compared as text, so a numeric 0 passes while a missing errcode reads as
            // null and counts as failure.
            if (!StrUtil.equals(jsonObject.getStr("errcode"), "0")) {
                log.error("钉钉发送链接消息，错误信息：{}", jsonObject.getStr("errmsg"));
                return null;
            }
            // This task id is what the query methods below need to look up the send.
            return jsonObject.getStr("task_id");
        } catch (Exception e) {
            log.error("接口调用出错。错误信息={}", e.toString());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 查询发送链接工作通知状态
     *
     * @param accessToken accessToken
     * @param agentId                应用id
     * @param taskId                 任务id
     * @return 返回任务状态
     */
    public static JSONObject querySendMessageStatus(String accessToken, String agentId, String taskId) {
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("task_id", taskId);
        requestMap.put("agent_id", agentId);
        String requestUrl = DingDingConstant.POST_QUERY_SEND_MESSAGE_STATUS_URL;
        // 替换token
        requestUrl = requestUrl.replaceAll("ACCESS_TOKEN", accessToken);
        try {
            String result = HttpUtil.post(requestUrl, requestMap);
            log.info("result={}", result);
            JSONObject jsonObject = JSONUtil.parseObj(result);
            if (!StrUtil.equals(jsonObject.getStr("errcode"), "0")) {
                log.error("查询钉钉发送链接消息状态，错误信息：{}", jsonObject.getStr("errmsg"));
                return null;
            }
            // Only the progress object is returned; a reply lacking it yields null just like a
            // failure.
            return jsonObject.getJSONObject("progress");
        } catch (Exception e) {
            log.error("接口调用出错。错误信息={}", e.toString());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 查询发送链接工作通知结果
     *
     * @param accessToken accessToken
     * @param agentId                应用id
     * @param taskId                 任务id
     * @return
     */
    public static JSONObject querySendMessageResult(String accessToken, String agentId, String taskId) {
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("task_id", taskId);
        requestMap.put("agent_id", agentId);
        String requestUrl = DingDingConstant.POST_QUERY_SEND_MESSAGE_RESULT_URL;
        // 替换token
        requestUrl = requestUrl.replaceAll("ACCESS_TOKEN", accessToken);
        try {
            String result = HttpUtil.post(requestUrl, requestMap);
            log.info("result={}", result);
            JSONObject jsonObject = JSONUtil.parseObj(result);
            if (!StrUtil.equals(jsonObject.getStr("errcode"), "0")) {
                log.error("查询钉钉发送链接消息结果，错误信息：{}", jsonObject.getStr("errmsg"));
                return null;
            }
            // Returns the send_result object whose recipient lists querySendMessageResults
            // inspects.
            return jsonObject.getJSONObject("send_result");
        } catch (Exception e) {
            log.error("接口调用出错。错误信息={}", e.toString());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 查询发送链接工作通知结果-校验结果
     *
     * @param accessToken accessToken
     * @param agentId                应用id
     * @param taskId                 任务id
     * @return
     */
    public static boolean querySendMessageResults(String accessToken, String agentId, String taskId) {
        // Returns true when all four lists are absent, blank or empty. It returns false
        // when any list carries content, or when the query itself failed.
        JSONObject jsonObject = querySendMessageResult(accessToken, agentId, taskId);
        if (jsonObject != null) {
            // 不合法的userId列表
            String invalidUserIdList = jsonObject.getStr("invalid_user_id_list");
            // 被禁止发送消息的userId列表
            String forbiddenUserIdList = jsonObject.getStr("forbidden_user_id_list");
            // 未发送的userId列表
            String failedUserIdList = jsonObject.getStr("failed_user_id_list");
            // 不合法的部门ID列表
            String invalidDeptIdList = jsonObject.getStr("invalid_dept_id_list");
            // Example: a send_result with invalid_user_id_list reading [] and the other three keys
            // absent passes, while failed_user_id_list holding one user id makes the result false.
            if (isEmptyList(invalidUserIdList) && isEmptyList(forbiddenUserIdList)
                    && isEmptyList(failedUserIdList) && isEmptyList(invalidDeptIdList)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Null, whitespace only and the text [] after trimming count as empty; any other text, even an
     * empty JSON object, counts as content.
     */
    private static boolean isEmptyList(String list) {
        return StrUtil.isBlank(list) || "[]".equals(StrUtil.trim(list));
    }
}
