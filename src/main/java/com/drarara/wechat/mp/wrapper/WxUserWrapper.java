/*
 * Converts a WeChat user entity into its view object, adding the linked system user's names and
 * comma-joined role names when the entity's account matches a user in the current tenant.
 */
package com.drarara.wechat.mp.wrapper;

import cn.hutool.core.collection.CollUtil;

import com.drarara.wechat.mp.entity.WxUser;
import com.drarara.wechat.mp.vo.WxUserVO;

import java.util.List;
import java.util.Objects;

import org.springblade.core.mp.support.BaseEntityWrapper;
import org.springblade.core.secure.utils.SecureUtil;
import org.springblade.core.tool.utils.BeanUtil;
import org.springblade.system.cache.SysCache;
import org.springblade.system.user.cache.UserCache;
import org.springblade.system.user.entity.User;

public class WxUserWrapper extends BaseEntityWrapper<WxUser, WxUserVO> {
	public static WxUserWrapper build() {
		return new WxUserWrapper();
 	}

	@Override
	public WxUserVO entityVO(WxUser wechatUser) {
		// Throws NullPointerException if the bean copy returns null.
		WxUserVO wechatUserVO = Objects.requireNonNull(BeanUtil.copy(wechatUser, WxUserVO.class));
		// The lookup uses the current request's tenant, and without a match the name and role
		// fields keep whatever the copy set.
		User user = UserCache.getUser(SecureUtil.getTenantId(),wechatUser.getAccount());
		if(user != null){
			wechatUserVO.setUserName(user.getName());
			wechatUserVO.setRealName(user.getRealName());

			List<String> roleNames = SysCache.getRoleNames(user.getRoleId());
			// For example, roles "admin" and "editor" become "admin,editor".
			String roleName = CollUtil.join(roleNames,",");
			wechatUserVO.setRoleName(roleName);
		}
		return wechatUserVO;
	}

}
