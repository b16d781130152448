/*
 * Converts a DingTalkUser into a view object by copying its properties, then enriching it from the
 * user cache. It matches the record's account within the current tenant and adds the user's name,
 * real name and role names.
 */
package com.drarara.thirdpart.wrapper;

import cn.hutool.core.collection.CollUtil;

import com.drarara.thirdpart.entity.DingTalkUser;
import com.drarara.thirdpart.vo.DingTalkUserVO;

import java.util.List;
import java.util.Objects;

import org.springblade.core.mp.support.BaseEntityWrapper;
import org.springblade.core.secure.utils.SecureUtil;
import org.springblade.core.tool.utils.BeanUtil;
import org.springblade.system.cache.SysCache;
import org.springblade.system.user.cache.UserCache;
import org.springblade.system.user.entity.User;

public class DingTalkUserWrapper extends BaseEntityWrapper<DingTalkUser, DingTalkUserVO>  {

    public static DingTalkUserWrapper build() {
        return new DingTalkUserWrapper();
    }


    @Override
    public DingTalkUserVO entityVO(DingTalkUser dingTalkUser) {
        DingTalkUserVO vo = Objects.requireNonNull(BeanUtil.copy(dingTalkUser, DingTalkUserVO.class));

        // Tenant comes from the current security context, so the same account resolves differently
        // per caller tenant; when no user matches, the name and role fields keep their copied
        // values.
        User user = UserCache.getUser(SecureUtil.getTenantId(),dingTalkUser.getAccount());
        if(user!=null){
            vo.setUserName(user.getName());
            vo.setRealName(user.getRealName());
            // Role names are joined with commas, e.g. ["admin", "staff"] becomes "admin,staff".
            List<String> roleNames = SysCache.getRoleNames(user.getRoleId());
            vo.setRoleName(CollUtil.join(roleNames,","));
        }
        return vo;
    }
}
