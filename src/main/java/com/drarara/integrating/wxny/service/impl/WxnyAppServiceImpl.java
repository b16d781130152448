/*
 * Gets WeChat JS-SDK signature config for a page URL from an external gateway. It reads four
 * system parameters, builds an MD5-signed JSON request that carries the URL inside biz_data, and
 * posts it. It then copies the data section of a successful reply into a WxJsapiSignature. All
 * settings are read per call, and the class keeps no state between calls.
 */
package com.drarara.integrating.wxny.service.impl;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarara.integrating.wxny.service.IWxnyAppService;

import me.chanjar.weixin.common.bean.WxJsapiSignature;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.tool.api.R;
import org.springblade.core.tool.utils.DigestUtil;
import org.springblade.system.cache.SysCache;
import org.springframework.stereotype.Service;

/**
 * 微信app接口
 *
 */
@Service
public class WxnyAppServiceImpl implements IWxnyAppService {

    private static final Logger log = LoggerFactory.getLogger(WxnyAppServiceImpl.class);

    /**
     * 获取微信JS-SDK权限配置
     */
    @Override
    public R queryWxJsapiSignature(String url) {
        WxJsapiSignature wxJsapiSignature = new WxJsapiSignature();

        String wechatUrl = SysCache.getParamByKey("WXNY_WECHAT_URL");
        String appId = SysCache.getParamByKey("WXNY_CODE_APPID");
        String appKey = SysCache.getParamByKey("WXNY_CODE_APPKEY");
        String serviceCode = SysCache.getParamByKey("WXNY_CODE_SERVICECODE");
        // All four parameters are needed: the gateway address, the appid, the key used only for
        // signing, and the service code sent in biz_data.
        if (StrUtil.hasBlank(wechatUrl, appId, appKey, serviceCode)){
            return R.fail("请检查东大金点业务参数配置是否正确");
        }

        JSONObject param = new JSONObject();
        param.put("appid", appId);
        param.put("sign_type", "MD5");
        // The timestamp is sent in seconds, not milliseconds, and the same string is used in the
        // signature.
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        param.put("timestamp", timestamp);
        // Math.random() lies in [0,1), so the factor lies in [1,10) and the result in [1e15,1e16),
        // which always gives 16 digits. For example, 0.5 gives 5.5 and then 5500000000000000.
        long noncestr=(long) ((Math.random() * 9 + 1) * 1000000000000000L);
        param.put("noncestr", String.valueOf(noncestr));
        // The sign is the MD5 hex of key, timestamp and nonce joined with no separators; the key
        // itself is never sent.
        String sign = DigestUtil.md5Hex(appKey + timestamp + String.valueOf(noncestr));
        param.put("sign", sign);
        param.put("biz_type","0");
        JSONObject bizData = new JSONObject();
        bizData.put("servicecode", serviceCode);
        bizData.put("url", url);
        param.put("biz_data", bizData);

        log.info("东大金点微信扫一扫参数：" + param);
        String post = HttpUtil.post(wechatUrl, param.toJSONString());
        log.info("东大金点微信扫一扫返回：" + post);
        // Fastjson returns null for an empty body, and that case gets its own message.
        JSONObject result = JSON.parseObject(post);
        if (result == null){
            return R.fail("东大金点微信扫一扫返回为空");
        }
        // Only the string "1" counts as success; any other code returns the gateway's own message.
        if (!"1".equals(result.getString("result"))){
            return R.fail(result.getString("message"));
        }


        wxJsapiSignature.setAppId(result.getJSONObject("data").getString("appid"));
        wxJsapiSignature.setNonceStr(result.getJSONObject("data").getString("noncestr"));
        // The timestamp is read as a long to match the WxJsapiSignature field.
        wxJsapiSignature.setTimestamp(result.getJSONObject("data").getLong("timestamp"));
        wxJsapiSignature.setSignature(result.getJSONObject("data").getString("signature"));

        return R.data(wxJsapiSignature);
    }


}
