/*
 * Maintains configuration rows keyed by a config code: a paged search, a lookup of the enabled row
 * for a code, and writes that keep a per-code cache entry in step. Every write path clears the
 * Redis entry "third-part::config_code:" plus the affected code before it changes the database.
 * Saving fills the display name from the "thirdpart_config_code" dictionary, rejects a code
 * already used by another row and unescapes "&amp;" in the content. Enabling and disabling write
 * only the rows whose flag actually changes.
 */
package com.drarara.thirdpart.service.impl;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.drarara.basedata.excel.utils.RedisCacheUtils;
import com.drarara.thirdpart.entity.ConfigNew;
import com.drarara.thirdpart.mapper.ConfigNewMapper;
import com.drarara.thirdpart.service.IConfigNewService;
import com.drarara.thirdpart.vo.ConfigNewVO;

import java.util.ArrayList;
import java.util.List;

import org.springblade.core.log.exception.ServiceException;
import org.springblade.core.mp.basic.BasicServiceImpl;
import org.springblade.core.secure.utils.AuthUtil;
import org.springblade.core.tool.utils.DateUtil;
import org.springblade.system.cache.DictCache;
import org.springframework.stereotype.Service;

@Service
public class ConfigNewServiceImpl extends BasicServiceImpl<ConfigNewMapper, ConfigNew> implements IConfigNewService {
    @Override
    public IPage<ConfigNewVO> selectConfigNewPage(IPage<ConfigNewVO> page, ConfigNewVO configNew) {
        // The key is wrapped in % wildcards on the passed object itself, so the caller's VO is
        // changed by the search; e.g. "abc" becomes "%abc%".
        if (StrUtil.isNotBlank(configNew.getQueryKey())) {
            configNew.setQueryKey("%" + configNew.getQueryKey() + "%");
        }
        List<ConfigNewVO> configNewVOS = baseMapper.selectConfigNewPage(page, configNew);
        if (configNewVOS != null && !configNewVOS.isEmpty()) {
            configNewVOS.forEach(configNewVO -> {
                // Rows with a blank flag get no enable name; the others get the "yes_no"
                // dictionary label of their flag.
                if (StrUtil.isNotBlank(configNewVO.getConfigEnable())) {
                    configNewVO.setConfigEnableName(DictCache.getValue("yes_no",configNewVO.getConfigEnable()));
                }
            });
        }
        return page.setRecords(configNewVOS);
    }

    @Override
    public ConfigNew getOneByCode(String code) {
        // Only enabled rows ("1") match. If several share the code, the first one returned is
        // used; null means no enabled row has this code.
        List<ConfigNew> list = this.list(Wrappers.<ConfigNew>lambdaQuery().eq(ConfigNew::getConfigCode, code).eq(ConfigNew::getConfigEnable, "1"));
        if (list != null && !list.isEmpty()) {
            return list.get(0);
        }
        return null;
    }

    @Override
    public boolean saveOrUpdateConfigNew(ConfigNew configNew) {

        configNew.setConfigName(DictCache.getValue("thirdpart_config_code", configNew.getConfigCode()));
        LambdaQueryWrapper<ConfigNew> eq = Wrappers.<ConfigNew>lambdaQuery().eq(ConfigNew::getConfigCode, configNew.getConfigCode());
        // For an edit, the row itself is left out of the duplicate check; e.g. saving id 5 with
        // code "A" fails only if another id holds "A". A null id or -1 counts as new, so any row
        // with the code blocks it.
        if (configNew.getId() != null && configNew.getId() != -1L) {
            eq.notIn(ConfigNew::getId, configNew.getId());
        }
        List<ConfigNew> list = this.list(eq);
        if (list != null && !list.isEmpty()) {
            throw new ServiceException("编码重复，保存/更新失败！");
        }
        // The entry is cleared before the write, so it is dropped even if the save then fails.
        RedisCacheUtils.clearOne("third-part::config_code:"+configNew.getConfigCode());
        String configContext = configNew.getConfigContext();
        // Turns HTML-escaped ampersands back into plain ones, e.g. "a=1&amp;b=2" becomes
        // "a=1&b=2".
        String str = configContext == null ? null : configContext.replaceAll("&amp;", "&");
        configNew.setConfigContext(str);


        return this.saveOrUpdate(configNew);
    }

    @Override
    public boolean updateById(ConfigNew configNew) {
        // The cached config of the row's code (as stored before this change) is read afresh.
        ConfigNew old = this.getById(configNew.getId());
        if (old != null) {
            RedisCacheUtils.clearOne("third-part::config_code:" + old.getConfigCode());
        }
        return super.updateById(configNew);
    }

    @Override
    public boolean deleteLogic(List<Long> ids) {
        // A removed config is no longer served from the cache.
        this.listByIds(ids).forEach(configNew -> RedisCacheUtils.clearOne("third-part::config_code:" + configNew.getConfigCode()));
        return super.deleteLogic(ids);
    }

    @Override
    public boolean updateEnable(List<Long> ids, String enable) {
        // Any value other than "1", null included, becomes "0".
        enable = StrUtil.equals(enable, "1") ? "1" : "0";
        List<ConfigNew> configNews = this.listByIds(ids);
        List<ConfigNew> updateList = new ArrayList<>();
        if (configNews != null && !configNews.isEmpty()) {
            String finalEnable = enable;
            Long userId = AuthUtil.getUserId();
            configNews.forEach(configNew -> {
                // Rows already at the target flag are skipped, so their audit fields and cache
                // entry are left alone.
                if (!StrUtil.equals(configNew.getConfigEnable(), finalEnable)) {
                    configNew.setConfigEnable(finalEnable);
                    configNew.setUpdateTime(DateUtil.now());
                    configNew.setUpdateUser(userId);
                    updateList.add(configNew);
                }
            });
            if (!updateList.isEmpty()) {
                updateList.forEach(configNew -> {
                    RedisCacheUtils.clearOne("third-part::config_code:"+configNew.getConfigCode() );
                });
                return this.updateBatchById(updateList);
            }
            // Found rows that needed no change still count as success; false is returned only when
            // no id matches a row.
            return true;
        }
        return false;
    }
}
