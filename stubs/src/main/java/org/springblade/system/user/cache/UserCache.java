/*
 * Stand-in for the SpringBlade user cache (blade-user-api is not served): a user by tenant and
 * account through IUserClient, kept in the Redis-backed cache manager.
 */
package org.springblade.system.user.cache;

import org.springblade.core.tool.utils.CacheUtil;
import org.springblade.core.tool.utils.SpringUtil;
import org.springblade.system.user.entity.User;
import org.springblade.system.user.feign.IUserClient;

public class UserCache {

	private static final String USER_CACHE = "blade:user";

	public static User getUser(String tenantId, String account) {
		return CacheUtil.get(USER_CACHE, "account:", tenantId + ":" + account,
			() -> SpringUtil.getBean(IUserClient.class).userByAccount(tenantId, account).getData());
	}
}
