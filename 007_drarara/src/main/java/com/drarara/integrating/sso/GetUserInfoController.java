/*
 * Exchanges a one-time key for login token info: the key is looked up in Redis to find an account
 * name, that entry is deleted so the key cannot be reused, and the account's token info is
 * returned as a data result, or a failure result at any missing step.
 */
package com.drarara.integrating.sso;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;
import com.drarara.thirdpart.utils.GetSysUserAcessToken;

import io.swagger.annotations.ApiOperation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.redis.cache.BladeRedis;
import org.springblade.core.tool.api.R;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/v1/sso")
public class GetUserInfoController {
    private static final Logger log = LoggerFactory.getLogger(GetUserInfoController.class);


    @Autowired
    private BladeRedis redisCache;


    @ApiLog("sso单点登陆，获取用户基本信息")
    @ApiOperation(value = "sso单点登陆获取用户信息", notes = "sso单点登陆，获取用户信息")
    @GetMapping("/ssoLogin")
    @ResponseBody
    public R ssoLogin(String key){
        // A null, empty or whitespace-only key fails here before Redis is touched.
        if (StrUtil.hasBlank(key)) {
            return R.fail("参数为空");
        }
        String account = (String) redisCache.get(key);
        if (StrUtil.hasBlank(account)) {
            return R.fail("请求无效，未获取到用户名");
        }
        // The key is removed before the token lookup, so even when that lookup returns null the
        // key is spent and a retry with it fails at the account check.
        redisCache.del(key);
        JSONObject tokenInfo = GetSysUserAcessToken.getCasLoginTokenInfo(account);
        if (tokenInfo == null) {
            return R.fail("请求无效，未获取到用户token信息");
        }
        return R.data(tokenInfo);
    }

    
}
