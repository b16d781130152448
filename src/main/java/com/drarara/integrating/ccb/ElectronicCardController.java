/*
 * Handles the bank's one-code-pass jump into this system. getUserInfo loads the "ccb" config
 * (secret key, redirect URL) and decrypts the ccbParam query with that key. It then parses the
 * result as URL parameters and checks that SHLID matches SCHID and that TM is under five minutes
 * old. It rejects a ccbParam already seen, using a Redis key that lasts five minutes. Finally it
 * fetches an access token for the terminal id STID and redirects to the configured URL with that
 * token. The encryption and decryption endpoints expose the same bank cipher; getUserInfo calls
 * decryption as a plain method.
 */
package com.drarara.integrating.ccb;

import COM.CCB.EnDecryptAlgorithm.MCipherDecryptor;
import COM.CCB.EnDecryptAlgorithm.MCipherEncryptor;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.json.JSONObject;

import com.drarara.thirdpart.utils.ConfigNewUtils;
import com.drarara.thirdpart.utils.GetSysUserAcessToken;
import com.drarara.thirdpart.utils.UrlParamAndMapConversUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.redis.cache.BladeRedis;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/v1/openApi/ccb/electronic")
@RefreshScope
@Api(value="建行电子卡",tags="建行电子卡对接api")
public class ElectronicCardController {

    private static final Logger log = LoggerFactory.getLogger(ElectronicCardController.class);

    @Autowired
    private BladeRedis bladeRedis;

    @ApiLog("建行一码通，请求授权+回调")
    @ApiOperation(value = "建行一码通，请求授权+回调", notes = "建行一码通跳转第三方")
    @RequestMapping(value = "/getUserInfo")
    public String getUserInfo(@RequestParam(value = "SCHID") String SCHID,
                              @RequestParam(value = "ccbParam") String ccbParam) throws Exception{
        String secretKey;
        String redirectUrl;
        JSONObject jsonObjectByCode = ConfigNewUtils.getJsonObjectByCode("ccb");
        if(jsonObjectByCode == null){
            throw new Exception("请检查第三方配置 ccb 是否开启");
        }
        secretKey = jsonObjectByCode.getStr("secret_key");
        redirectUrl = jsonObjectByCode.getStr("redirect_url");
        // hasBlank is true if any argument is null, empty or whitespace only.
        if(StrUtil.hasBlank(secretKey,redirectUrl)){
            throw new Exception("请检查第三方配置 ccb 的参数配置是否正确");
        }
        //学校id
        if(StrUtil.hasBlank(SCHID)){
            log.error("【建行电子卡对接接口】缺少必要的参数:{}",SCHID);
            throw new Exception("缺少必要的参数:SCHID");
        }
        if(StrUtil.hasBlank(ccbParam)){
            log.error("缺少必要的参数:ccbParam");
            throw new Exception("缺少必要的参数:ccbParam");
        }
        String strKey = secretKey;
        if (StrUtil.hasBlank(strKey)) {
            log.error("缺少必要的参数.建行提供的密钥:strKey={}",strKey);
            throw new Exception("缺少必要的参数:strKey");
        }
        // This is a direct method call, not an HTTP request, so a cipher failure surfaces here as
        // IllegalStateException. Before returning, decryption turns "&amp;" back into "&" so the
        // parameter split below works.
        String plainText = this.decryption(ccbParam,strKey);

        // The plaintext is a query string such as SHLID=..&STID=..&NAME=..&TM=..; missing keys
        // yield null, which the blank checks below reject.
        Map<String, Object> map = UrlParamAndMapConversUtil.getUrlParams(plainText);
        String shlid = (String)map.get("SHLID");    //商户唯一标识，须与SCHID一致
        String stid = (String)map.get("STID");  //终端机唯一标识
        String name = (String)map.get("NAME");  //客户姓名
        String tm = (String)map.get("TM");      //请求日期时间
        log.debug("打印时间作为判断依据--格式为："+tm);
        if(StrUtil.hasBlank(shlid)){
            log.error("【建行电子卡对接接口】加密参数中缺少必要的参数:shlid={}",shlid);
            throw new Exception("加密参数中缺少必要的参数:shlid");
        }
        if(StrUtil.hasBlank(stid)){
            log.error("【建行电子卡对接接口】加密参数中缺少必要的参数:stid={}",stid);
            throw new Exception("加密参数中缺少必要的参数:stid");
        }
        if(StrUtil.hasBlank(tm)){
            log.error("【建行电子卡对接接口】加密参数中缺少必要的参数:tm={}",tm);
            throw new Exception("加密参数中缺少必要的参数:tm");
        }
        if(!StrUtil.equals(shlid,SCHID)){
            log.error("【建行电子卡对接接口】请求出错，参数不一致:shlid={},SCHID={}",shlid,SCHID);
            throw new Exception("请求出错，shlid参数不一致");
        }
//防盗链：请求是跳转有效期5分钟，请求发起的时间和请求返回的时间之间相差5分钟则无效
        Date date = DateUtil.date();
        Date tmDate;
        // TM formats: anything with ':' goes to Hutool's format-detecting parse, 14 characters are
        // read as yyyyMMddHHmmss, 10 characters as Unix seconds (times 1000), and any other length
        // as epoch milliseconds. A non-numeric value in the last two branches throws
        // NumberFormatException.
        if (tm.contains(":")){
            tmDate = DateUtil.parse(tm);
        }else if (tm.length() == 14){
            tmDate = DateUtil.parse(tm, "yyyyMMddHHmmss");
        }else if (tm.length() == 10){
            tmDate =  DateUtil.date(Long.parseLong(tm) * 1000);
        }else{
            tmDate =  DateUtil.date(Long.parseLong(tm));
        }
        // Example: TM at 10:00:00 expires at 10:05:00, so a request handled at 10:05:01 fails. A
        // TM in the future always passes.
        Date expireDate = DateUtil.offsetMinute(tmDate, 5);
        if(expireDate.before(date)){
            log.error("【建行电子卡对接接口】请求超时,请重新发起请求:tm={}",tm);
            throw new Exception("请求超时请重新发起请求");
        }
//防重复访问：根据传入的加密串进行md5加密操作，看是否存在，如果存在则该请求已经访问过了
        String redisKey = "CCB:"+SecureUtil.md5().digestHex(ccbParam);
        //记录该请求到redis，并设置过期时间为300s（5分钟），已存在则视为重复请求
        if(!Boolean.TRUE.equals(bladeRedis.getRedisTemplate().opsForValue().setIfAbsent(redisKey, "0", 300L, TimeUnit.SECONDS))){
            log.error("【建行电子卡对接接口】请求参数重复,请重新发起新请求:redisKey={}",redisKey);
            throw new Exception("请求参数重复,请重新发起新请求");
        }
        log.debug("打印参数 stid={}",stid);
        String accessToken = "";
        accessToken = GetSysUserAcessToken.getTokenInfo(stid).getToken();
        log.debug("已获取accessToken");
        if(StrUtil.hasBlank(accessToken)){
            log.error("【建行电子卡对接接口】获取授权码accessToken失败");
            throw new Exception("获取授权码accessToken失败");
        }
        String url = redirectUrl.concat("?accessToken=").concat(accessToken);
        return "redirect:"+url;

    }

    /**
     * 加密
     *
     * @param plainText 需要加密的明文
     * @param strKey    秘钥
     * @return 密文串
     */
    @RequestMapping(value = "/encryption")
    @ResponseBody
    public String encryption(@RequestParam String plainText, @RequestParam String strKey) {
        // A new encryptor is built per call from the caller-supplied key. Checked cipher
        // exceptions are rethrown unchecked, so callers get either ciphertext or an exception.
        final MCipherEncryptor ccbEncryptor = new MCipherEncryptor(strKey);
        String cipherText = "";
        try {
            cipherText = ccbEncryptor.doEncrypt(plainText);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new IllegalStateException("加密失败", e);
        }
        return cipherText;
    }

    @RequestMapping(value = "/decryption")
    @ResponseBody
    public String decryption(@RequestParam String cipherText, @RequestParam String strKey) {
        // The decryptor is keyed by the caller's strKey; getUserInfo passes the configured
        // secret_key here.
        final MCipherDecryptor ccbDecryptor = new MCipherDecryptor(strKey);
        String plainText = "";
        try {
            plainText = ccbDecryptor.doDecrypt(cipherText);
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
            throw new IllegalStateException("解密失败", e);
        }
        // replaceAll takes a regex, but "&amp;" has no special characters, so every literal
        // occurrence becomes "&".
        return plainText.replaceAll("&amp;","&");
    }

}
