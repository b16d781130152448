/*
 * Redeems the one-time key issued by the OAuth login controller. It looks up the stored account in
 * Redis, deletes the key, and returns the token info obtained for that account using the caller's
 * Authorization header. Failures come back as R.fail messages, not HTTP error statuses.
 */
package com.drarara.integrating.sso;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;
import com.drarara.thirdpart.utils.GetSysUserAcessToken;

import io.swagger.annotations.ApiOperation;

import lombok.extern.slf4j.Slf4j;

import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.redis.cache.BladeRedis;
import org.springblade.core.tool.api.R;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Slf4j
@Controller
@RequestMapping("/v1/sso")
public class GetUserInfoController {

    @Autowired
    private BladeRedis redisCache;


    /**
     * The Authorization header is required, so Spring rejects a request without it before this
     * method runs.
     */
    @ApiLog("sso单点登陆，获取用户基本信息")
    @ApiOperation(value = "sso单点登陆获取用户信息", notes = "sso单点登陆，获取用户信息")
    @GetMapping("/ssoLogin")
    @ResponseBody
    public R ssoLogin(String key, @RequestHeader("Authorization") String authorization)
    {
        if (StrUtil.hasBlank(key)) {
            return R.fail("参数为空");
        }
        // A missing or expired key, since entries live 120 seconds, gives null and fails the check
        // below.
        String account = (String) redisCache.get(key);
        if (StrUtil.hasBlank(account)) {
            return R.fail("请求无效，未获取到用户名");
        }
        // Deleting before the token call makes each key single-use, even when that call then
        // fails.
        redisCache.del(key);

        JSONObject tokenInfo = GetSysUserAcessToken.getCasLoginTokenInfoWithClient(account, authorization);
        if (tokenInfo == null) {
            return R.fail("请求无效，未获取到用户token信息");
        }
        return R.data(tokenInfo);
    }
}
