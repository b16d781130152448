/*
 * Stores and reads bindings between an account and a DingTalk user id within one agent, plus a
 * plain paged search. The two lookups mirror each other: each requires both inputs to be non-blank
 * and filters on the agent and one side of the pair. Each returns the other side from the first
 * matching row and logs an error when more than one row matches. bind is the only write and
 * inserts a new binding row.
 */
package com.drarara.thirdpart.service.impl;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.drarara.thirdpart.entity.DingTalkUser;
import com.drarara.thirdpart.mapper.DingTalkUserMapper;
import com.drarara.thirdpart.service.IDingTalkUserService;
import com.drarara.thirdpart.vo.DingTalkUserVO;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.tool.utils.DateUtil;
import org.springframework.stereotype.Service;

@Service
public class DingTalkUserServiceImpl extends ServiceImpl<DingTalkUserMapper, DingTalkUser> implements IDingTalkUserService {
    private static final Logger log = LoggerFactory.getLogger(DingTalkUserServiceImpl.class);

    @Override
    public IPage<DingTalkUserVO> selectDingTalkUserPage(IPage<DingTalkUserVO> page, DingTalkUserVO dingTalkUser) {
        return page.setRecords(baseMapper.selectDingTalkUserPage(page, dingTalkUser));
    }

    @Override
    public String getDingTalkUserId(String agentId, String account) {
        // StrUtil.hasBlank is true if either value is null, empty or whitespace, so a missing
        // input is logged and yields null without a query.
        if (StrUtil.hasBlank(account, agentId)) {
            log.error("参数不能为空 agentId={},account={}", agentId, account);
            return null;
        }
        List<DingTalkUser> list = this.list(Wrappers.<DingTalkUser>lambdaQuery().eq(DingTalkUser::getAccount, account)
                .eq(DingTalkUser::getAgentId, agentId));
        if (list != null && !list.isEmpty()) {
            // Several matches are only logged; the result still comes from the first row in query
            // order.
            if (list.size() > 1) {
                log.error("agentId ={},account={} 用户绑定多个openId", agentId, account);
            }
            return list.get(0).getDingTalkUserId();
        }

        return null;
    }

    @Override
    public String getAccount(String agentId,String dingTalkUserId) {
        if (StrUtil.hasBlank(agentId, dingTalkUserId)) {
            log.error("参数不能为空 agentId ={},dingTalkUserId ={}", agentId, dingTalkUserId);
            return null;
        }
        List<DingTalkUser> list = this.list(Wrappers.<DingTalkUser>lambdaQuery()
                .eq(DingTalkUser::getDingTalkUserId, dingTalkUserId)
                .eq(DingTalkUser::getAgentId, agentId));
        if (list != null && !list.isEmpty()) {
            if (list.size() > 1) {
                log.error("agentId={},dingTalkUserId ={} 用户绑定多个account", agentId, dingTalkUserId);
            }
            return list.get(0).getAccount();
        }
        return null;
    }
    @Override
    public boolean bind(String agentId, String dingTalkUserId,String account) {

        if (StrUtil.hasBlank(dingTalkUserId, agentId, account)) {
            log.error("参数不能为空 agentId={},dingTalkUserId={},account={}", agentId, dingTalkUserId, account);
            return false;
        }

        // Each call inserts a fresh row marked not deleted; no earlier binding for the same
        // account or user id is looked up first.
        DingTalkUser dingTalkUser = new DingTalkUser();
        dingTalkUser.setAccount(account);
        dingTalkUser.setAgentId(agentId);
        dingTalkUser.setDingTalkUserId(dingTalkUserId);
        dingTalkUser.setCreateTime(DateUtil.now());
        dingTalkUser.setIsDeleted(0);
        return this.save(dingTalkUser);
    }
}
