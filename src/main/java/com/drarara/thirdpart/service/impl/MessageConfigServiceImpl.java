/*
 * Manages message-channel configuration rows keyed by a code, each with an enabled flag. It keeps
 * two kinds of Redis entries in step with them: one per code under
 * "third-part::config_message_code:" and a shared one, "third-part::config_message_set:enable".
 * Every write path clears the per-code entries of the rows it touches and the shared entry before
 * writing, since any edit, toggle or removal can change which codes are enabled. Read paths offer
 * a paged search with "yes_no" labels, code and name lists optionally limited to enabled rows, and
 * a lookup of the enabled row for a code.
 */
package com.drarara.thirdpart.service.impl;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.drarara.basedata.excel.utils.RedisCacheUtils;
import com.drarara.thirdpart.entity.MessageConfig;
import com.drarara.thirdpart.mapper.MessageConfigMapper;
import com.drarara.thirdpart.service.IMessageConfigService;
import com.drarara.thirdpart.vo.MessageConfigVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springblade.core.log.exception.ServiceException;
import org.springblade.core.mp.basic.BasicServiceImpl;
import org.springblade.core.secure.utils.AuthUtil;
import org.springblade.core.tool.utils.DateUtil;
import org.springblade.system.cache.DictCache;
import org.springframework.stereotype.Service;

@Service
public class MessageConfigServiceImpl extends BasicServiceImpl<MessageConfigMapper, MessageConfig> implements IMessageConfigService {
    @Override
    public IPage<MessageConfigVO> selectMessageConfigPage(IPage<MessageConfigVO> page, MessageConfigVO messageConfig) {
        // The key gets % wildcards on the caller's own object; e.g. "abc" becomes "%abc%".
        if (StrUtil.isNotBlank(messageConfig.getQueryKey())) {
            messageConfig.setQueryKey("%" + messageConfig.getQueryKey() + "%");
        }
        List<MessageConfigVO> messageConfigVOS = baseMapper.selectMessageConfigPage(page, messageConfig);
        if (messageConfigVOS != null && !messageConfigVOS.isEmpty()) {
            messageConfigVOS.forEach(entity -> {
                if (StrUtil.isNotBlank(entity.getEnabled())) {
                    entity.setEnabledName(DictCache.getValue("yes_no", entity.getEnabled()));
                }
            });
        }
        return page.setRecords(messageConfigVOS);
    }

    @Override
    public boolean saveOrUpdateConfigNew(MessageConfig entity) {
        entity.setName(DictCache.getValue("thirdpart_message_config_code", entity.getCode()));
        LambdaQueryWrapper<MessageConfig> eq = Wrappers.<MessageConfig>lambdaQuery().eq(MessageConfig::getCode, entity.getCode());
        // A real id (neither null nor -1) leaves the row itself out of the duplicate check; e.g.
        // editing id 3 with code "X" fails only if some other id holds "X". A new row fails on any
        // match.
        if (entity.getId() != null && entity.getId() != -1L) {
            eq.notIn(MessageConfig::getId, entity.getId());
        }
        List<MessageConfig> list = this.list(eq);
        if (list != null && !list.isEmpty()) {
            throw new ServiceException("编码重复，保存/更新失败！");
        }
        RedisCacheUtils.clearOne("third-part::config_message_code:"+entity.getCode());
        // Saving can add an enabled code or change a flag, so the shared enabled entry is dropped
        // along with the per-code one.
        RedisCacheUtils.clearOne("third-part::config_message_set:enable");
        return this.saveOrUpdate(entity);
    }

    @Override
    public List<Map<String, String>> getMessageTypeList(MessageConfig entity) {
        List<Map<String, String>> result = new ArrayList<>();
        LambdaQueryWrapper<MessageConfig> weapper = Wrappers.lambdaQuery();

        // Only the exact value "1" narrows the list to enabled rows; any other value, null
        // included, returns every row.
        if (StrUtil.equals(entity.getEnabled(), "1")) {
            weapper.eq(MessageConfig::getEnabled, "1");
        }
        List<MessageConfig> list = this.list(weapper);
        if (list != null && !list.isEmpty()) {
            list.forEach(messageConfig -> {
                Map<String, String> map = new HashMap<>();
                String code = messageConfig.getCode();
                String name = messageConfig.getName();
                // Each row becomes a two-key map; e.g. code "A" named "Mail" gives {CODE=A,
                // NAME=Mail}. A null name stays null in the map.
                map.put("CODE", code);
                map.put("NAME", name);
                result.add(map);
            });
        }

        return result;
    }

    @Override
    public List<String> getMessageTypeCodeList(boolean isEnable) {
        List<String> result = new ArrayList<>();
        LambdaQueryWrapper<MessageConfig> wrappers = Wrappers.lambdaQuery();
        // With false, every code is listed, enabled or not, in query order.
        if (isEnable) {
            wrappers.eq(MessageConfig::getEnabled, "1");
        }
        List<MessageConfig> list = this.list(wrappers);
        if (list != null && !list.isEmpty()) {
            list.forEach(messageConfig -> {
                result.add(messageConfig.getCode());
            });
        }
        return result;
    }

    @Override
    public MessageConfig getOneByCode(String code) {
        // Only an enabled row can be returned, so null means the code is missing or disabled. If
        // several rows match, the first one wins.
        List<MessageConfig> list = this.list(Wrappers.<MessageConfig>lambdaQuery().eq(MessageConfig::getEnabled,"1")
                .eq(MessageConfig::getCode,code));
        if(list!=null && !list.isEmpty()){
            return list.get(0);
        }
        return null;
    }

    @Override
    public boolean updateById(MessageConfig entity) {
        // An edit can change the config, the code or the enabled flag: the stored code's entry and
        // the enabled set are read afresh.
        MessageConfig old = this.getById(entity.getId());
        if (old != null) {
            RedisCacheUtils.clearOne("third-part::config_message_code:" + old.getCode());
        }
        RedisCacheUtils.clearOne("third-part::config_message_set:enable");
        return super.updateById(entity);
    }

    @Override
    public boolean deleteLogic(List<Long> ids) {
        // A removed channel leaves its per-code entry and the enabled set, as in updateEnable.
        this.listByIds(ids).forEach(messageConfig -> RedisCacheUtils.clearOne("third-part::config_message_code:" + messageConfig.getCode()));
        RedisCacheUtils.clearOne("third-part::config_message_set:enable");
        return super.deleteLogic(ids);
    }

    @Override
    public boolean updateEnable(List<Long> ids,String enable) {
        // Anything but "1" turns into "0", so e.g. "true" disables the rows.
        enable = StrUtil.equals(enable, "1") ? "1" : "0";
        List<MessageConfig> configList = this.listByIds(ids);
        List<MessageConfig> updateList = new ArrayList<>();
        if (configList != null && !configList.isEmpty()) {
            String finalEnable = enable;
            Long userId = AuthUtil.getUserId();
            configList.forEach(messageConfig -> {
                if (!StrUtil.equals(messageConfig.getEnabled(), finalEnable)) {
                    messageConfig.setEnabled(finalEnable);
                    messageConfig.setUpdateTime(DateUtil.now());
                    messageConfig.setUpdateUser(userId);
                    updateList.add(messageConfig);
                }
            });
            if (!updateList.isEmpty()) {
                updateList.forEach(messageConfig -> {
                    RedisCacheUtils.clearOne("third-part::config_message_code:"+messageConfig.getCode() );
                });
                // The shared enabled entry is cleared once per batch, after the per-code entries
                // of the changed rows.
                RedisCacheUtils.clearOne("third-part::config_message_set:enable");
                return this.updateBatchById(updateList);
            }
            // Rows already at the target flag count as success; false means none of the ids
            // matched a row.
            return true;
        }
        return false;
    }
}
