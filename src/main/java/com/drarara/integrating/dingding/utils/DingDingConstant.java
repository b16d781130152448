/*
 * Gathers the Redis key prefixes and DingTalk open API endpoint URLs used by the utility classes.
 * Callers append the app key directly to a prefix with no separator, and swap the literal
 * placeholders ACCESS_TOKEN, CODE, appKey and appSecret by string replacement before each request.
 */
package com.drarara.integrating.dingding.utils;

/**
 * 钉钉常量
 */
public interface DingDingConstant {
    /**
     * 钉钉acctonToken前缀
     */
    String DING_DING_ACCESS_TOKEN_PREFIX = "dingding:accessToken";

    /**
     * 钉钉 jsapiticket 前缀
     */
    String DING_DING_JS_API_TICKET_PREFIX = "dingding:jsapi:ticket";

    /**
     * 获取token地址
     */
    String GET_TOKEN_URL = "https://oapi.dingtalk.com/gettoken?appkey=appKey&appsecret=appSecret";

    /**
     * 获取用户id地址
     */
    String GET_USER_INFO_URL = "https://oapi.dingtalk.com/user/getuserinfo?access_token=ACCESS_TOKEN&code=CODE";

    /**
     * 获取用户详情地址
     */
    String POST_USER_INFO_DETAIL_URL = "https://oapi.dingtalk.com/topapi/v2/user/get?access_token=ACCESS_TOKEN";

    /**
     * 钉钉消息
     */
    String POST_SEND_MESSAGE_URL = "https://oapi.dingtalk.com/topapi/message/corpconversation/asyncsend_v2?access_token=ACCESS_TOKEN";

    /**
     * 钉钉消息发送进度: querySendMessageStatus reads progress from the response, and
     * querySendMessageResult reads send_result from POST_QUERY_SEND_MESSAGE_RESULT_URL.
     */
    String POST_QUERY_SEND_MESSAGE_STATUS_URL = "https://oapi.dingtalk.com/topapi/message/corpconversation/getsendprogress?access_token=ACCESS_TOKEN";

    /**
     * Queried with task_id and agent_id form fields; the returned send_result holds the recipient
     * lists that querySendMessageResults checks.
     */
    String POST_QUERY_SEND_MESSAGE_RESULT_URL = "https://oapi.dingtalk.com/topapi/message/corpconversation/getsendresult?access_token=ACCESS_TOKEN";

    /**
     * 钉钉 获取jsapiticket地址
     */
    String GET_JS_API_TICKET_URL = "https://oapi.dingtalk.com/get_jsapi_ticket?access_token=ACCESS_TOKEN";
}
