/*
 * Receives an encrypted third-party push of student payment details, authenticates it and passes
 * the decrypted JSON to the payment service for storage. The three headers carry a timestamp, an
 * app id and a signature. The app id looks up a per-app key in the dictionary cache; that key
 * decrypts the body and then signs the decrypted text. The request is saved only if the recomputed
 * signature equals the supplied one.
 */
package com.drarara.thirdpart.pay.controller;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;

import com.drarara.thirdpart.pay.service.IOpenPayService;
import com.drarara.thirdpart.utils.ExtApiUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.tool.api.R;
import org.springblade.system.cache.DictCache;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 三方缴费开放接口
 */
@RestController
@RequestMapping("/v1/openApi/ext/pay")
@AllArgsConstructor
@Api(value = "三方缴费用开放接口", tags = "三方缴费用开放接口")
@Slf4j
public class ApiOpenPayController {

    private IOpenPayService openPayService;

    @ApiLog("三方系统推送学生缴费明细数据")
    @PostMapping("/supplyPayDetail")
    @ApiOperation("三方系统推送学生缴费明细数据")
    public R supplyPayDetail(HttpServletRequest request, @RequestBody String body) throws Exception {

        String timestamp = request.getHeader("htk");
        String appId = request.getHeader("hak");
        String requestSign = request.getHeader("hsk");

        if (StrUtil.hasBlank(appId, requestSign, timestamp)) return R.fail("缺少必要的参数");
        if (!NumberUtil.isLong(timestamp)) return R.fail("参数错误");
        // The timestamp is in seconds and may be at most 300 seconds old, e.g. now 1000 and
        // timestamp 650 gives 350 and fails; a timestamp in the future gives a negative difference
        // and passes.
        if (DateUtil.currentSeconds() - NumberUtil.parseLong(timestamp) > 5 * 60) return R.fail("请求超时，请重试");

        // 获取应用秘钥
        String key = DictCache.getKey("EXT_APP_CONFIG", appId);
        if (StrUtil.isBlank(key)) return R.fail("应用未正确注册，请联系平台管理员");

        // 解密
        String data = ExtApiUtil.decrypt(body, key, key);
        log.info("data = {}", data);
        // A null result means decryption failed; the plaintext is logged before this check.
        if (Objects.isNull(data)) return R.fail("参数解密失败，请检查");

        // 验证签名
        String originText = StrUtil.format("appId={}&param={}&timestamp={}", appId, URLEncoder.encode(data, StandardCharsets.UTF_8.toString()), timestamp);
        // The client must sign exactly this string, with the fields in this order and the
        // decrypted payload URL-encoded as UTF-8, using the same app key.
        String sign = ExtApiUtil.getSignatureString(originText, key);
        // requestSign cannot be null here because the blank check above already rejected it.
        if (!requestSign.equals(sign)) {
            log.warn("签名不匹配, sign = {}", sign);
            return R.fail("签名不匹配，请检查");
        }

        // Reached only after every header, decryption and signature check has passed.
        return openPayService.savePayDetails(data);
    }

}
