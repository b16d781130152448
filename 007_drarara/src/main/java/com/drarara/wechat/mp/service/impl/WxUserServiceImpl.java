package com.drarara.wechat.mp.service.impl;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.drarara.wechat.mp.entity.WxUser;
import com.drarara.wechat.mp.mapper.WxUserMapper;
import com.drarara.wechat.mp.service.IWxUserService;
import com.drarara.wechat.mp.vo.WxUserVO;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.tool.utils.DateUtil;
import org.springframework.stereotype.Service;

@Service
public class WxUserServiceImpl extends ServiceImpl<WxUserMapper, WxUser> implements IWxUserService {

    private static final Logger log = LoggerFactory.getLogger(WxUserServiceImpl.class);

    @Override
    public IPage<WxUserVO> selectWechatUserPage(IPage<WxUserVO> page, WxUserVO wechatUser) {
        return page.setRecords(baseMapper.selectWechatUserPage(page, wechatUser));
    }

    @Override
    public String getOpenId(String appId, String account) {
        // Any blank argument returns null, the same as "no binding found", so callers cannot tell
        // the two apart.
        if (StrUtil.hasBlank(account, appId)) {
            log.error("参数不能为空appId={},account={}", appId, account);
            return null;
        }

        // Both appId and account must match, so the same account can have a different openId under
        // each appId.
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
        return userList.get(0).getAccount();
    }

    @Override
    public boolean bind(String appId, String openId, String account) {
        if (StrUtil.hasBlank(openId, appId, account)) {
            log.error("参数不能为空appId={},openId={},account={}", appId, openId, account);
            return false;
        }

        // Always inserts a new row. No existing binding for the pair is looked up first, so
        // repeated calls create the duplicates the lookups log.
        WxUser wxUser = new WxUser();
        wxUser.setAccount(account);
        wxUser.setAppId(appId);
        wxUser.setOpenId(openId);
        wxUser.setCreateTime(DateUtil.now());
        wxUser.setIsDeleted(0);
        return save(wxUser);
    }
}
