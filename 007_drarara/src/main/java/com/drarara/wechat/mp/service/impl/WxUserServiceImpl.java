/*
 * Keeps a per-appId mapping between WeChat openIds and accounts in the WxUser table, and handles a
 * login that also binds the two. getOpenId and getAccount look up one side of the pair from the
 * other. bind writes a row keyed by openId and appId. bindUser first checks the password through
 * the auth token client, then calls getAccount, getOpenId and bind in that order to allow the
 * login, reject it, or create a new binding. selectWechatUserPage hands paging to the mapper.
 */
package com.drarara.wechat.mp.service.impl;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.drarara.thirdpart.feign.IAuthTokenClient;
import com.drarara.wechat.mp.entity.WxUser;
import com.drarara.wechat.mp.mapper.WxUserMapper;
import com.drarara.wechat.mp.service.IWxUserService;
import com.drarara.wechat.mp.vo.WxUserVO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.tool.api.R;
import org.springblade.core.tool.utils.DateUtil;
import org.springblade.system.cache.SysCache;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WxUserServiceImpl extends ServiceImpl<WxUserMapper, WxUser> implements IWxUserService {

    private static final Logger log = LoggerFactory.getLogger(WxUserServiceImpl.class);

    @Autowired
    private IAuthTokenClient iAuthTokenClient;

    @Override
    public IPage<WxUserVO> selectWechatUserPage(IPage<WxUserVO> page, WxUserVO wechatUser) {
        // The mapper receives the same page object, and its result list becomes that page's
        // records, so the caller gets its own page back with records filled.
        return page.setRecords(baseMapper.selectWechatUserPage(page, wechatUser));
    }

    @Override
    public String getOpenId(String appId, String account) {
        // hasBlank is true when any argument is null, empty or whitespace-only. A null return here
        // looks the same to callers as "no binding found".
        if (StrUtil.hasBlank(account, appId)) {
            log.error("参数不能为空appId={},account={}", appId, account);
            return null;
        }

        List<WxUser> userList = list(Wrappers.<WxUser>lambdaQuery().eq(WxUser::getAccount, account).eq(WxUser::getAppId, appId));
        if (userList == null || userList.isEmpty()) {
            return null;
        } else if (userList.size() > 1) {
            log.error("appId={},account={} 用户绑定多个openId", appId, account);
        }
        return userList.get(0).getOpenId();
    }

    @Override
    public String getAccount(String appId, String openId) {
        if (StrUtil.hasBlank(openId, appId)) {
            log.error("参数不能为空appId={},openId={}", appId, openId);
            return null;
        }

        List<WxUser> userList = list(Wrappers.<WxUser>lambdaQuery().eq(WxUser::getOpenId, openId).eq(WxUser::getAppId, appId));
        if (userList == null || userList.isEmpty()) {
            return null;
        } else if (userList.size() > 1) {
            log.error("appId={},openId={} 用户绑定多个account", appId, openId);
        }
        // As in getOpenId, several matches log an error and the first row wins.
        return userList.get(0).getAccount();
    }

    @Override
    public boolean bind(String appId, String openId, String account) {
        if (StrUtil.hasBlank(openId, appId, account)) {
            log.error("参数不能为空appId={},openId={},account={}", appId, openId, account);
            return false;
        }

        // An openId already bound in the app moves to this account (its rows are updated); otherwise
        // a new row is saved.
        WxUser wxUser = new WxUser();
        wxUser.setAccount(account);
        wxUser.setAppId(appId);
        wxUser.setOpenId(openId);
        // The same fields, including createTime and isDeleted 0, are written whether the matched
        // row is updated or a new one is inserted.
        wxUser.setCreateTime(DateUtil.now());
        wxUser.setIsDeleted(0);
        return saveOrUpdate(wxUser, Wrappers.<WxUser>lambdaUpdate().eq(WxUser::getOpenId, openId).eq(WxUser::getAppId, appId));
    }

    /**
     * Checks the password at blade-auth, then binds the openId to the account by the rules of this
     * version's ApiWxUserController. This version logs in with the password grant only, so service
     * is not read.
     */
    @Override
    public R<Map<String, Object>> bindUser(String openId, String account, String password, String appId, String tenantId, String service) {
        if (StrUtil.hasBlank(openId, account, password, appId)) {
            return R.fail("参数缺失！");
        }
        // A blank tenantId falls back to a fixed default tenant id. A null response is reported as
        // a wrong user name or password.
        JSONObject res = iAuthTokenClient.login(StrUtil.isBlank(tenantId) ? "000000" : tenantId, account, password, "password", "all", "account");
        if (res == null) {
            return R.fail("用户名或密码错误！");
        }
        // Any non-blank errorMsg in the response becomes the failure message unchanged.
        if (StrUtil.isNotBlank(res.getString("errorMsg"))) {
            return R.fail(res.getString("errorMsg"));
        }
        // All checks below use the account returned by the auth response, not the account the
        // caller passed.
        String accountByToken = res.getString("account");
        // Only the system parameter value "1" enables temporary login. It relaxes just the two
        // conflict branches below.
        boolean tempLogin = StrUtil.equals(SysCache.getParamByKey("is_temp_Login"), "1");
        Map<String, Object> map = new HashMap<>();
        map.put("token", res.getString("access_token"));
        // Example: openId bound to "a" and login as "b" gives match 0, and the call fails unless
        // tempLogin is on. If the response has no account and the openId is unbound, both values
        // are null, equals holds, and match is 1 with no row written.
        String boundAccount = getAccount(appId, openId);
        // match 1: the openId is bound to this account; 0: a temporary login past another binding
        if (StrUtil.equals(accountByToken, boundAccount)) {
            map.put("match", 1);
        } else if (boundAccount != null) {
            map.put("match", 0);
            if (!tempLogin) {
                return R.fail("该微信已绑定账号" + boundAccount + "，不允许登录其他账号 ！");
            }
        } else if (getOpenId(appId, accountByToken) != null) {
            map.put("match", 0);
            if (!tempLogin) {
                return R.fail("该账号已被绑定，不允许登录！");
            }
        } else if (bind(appId, openId, accountByToken)) {
            map.put("match", 1);
        } else {
            return R.fail("账户绑定失败！");
        }
        // On success the map holds the access token and the match flag.
        return R.data(map);
    }
}
