/*
 * Stand-in for the API-scope checks of BladeX's AuthFun (permissionAll, permissionAllV2), which the
 * open-source blade-core-secure 3.7.1 lacks: the caller passes when it is an administrator, or when
 * one of its roles holds an API scope whose path pattern matches the request (read through
 * ISysClient from the system service).
 */
package org.springblade.core.secure.auth;

import org.springblade.core.secure.BladeUser;
import org.springblade.core.secure.utils.AuthUtil;
import org.springblade.core.tool.constant.RoleConstant;
import org.springblade.core.tool.utils.SpringUtil;
import org.springblade.core.tool.utils.WebUtil;
import org.springblade.system.feign.ISysClient;
import org.springframework.util.AntPathMatcher;

import javax.servlet.http.HttpServletRequest;
import java.util.List;

public class ScopeAuthFun extends AuthFun {

	private static final AntPathMatcher MATCHER = new AntPathMatcher();

	public boolean permissionAll() {
		BladeUser user = AuthUtil.getUser();
		HttpServletRequest request = WebUtil.getRequest();
		if (user == null || request == null) {
			return false;
		}
		if (hasRole(RoleConstant.ADMIN)) {
			return true;
		}
		List<String> patterns = SpringUtil.getBean(ISysClient.class).getApiScopePaths(user.getRoleId()).getData();
		if (patterns != null) {
			for (String pattern : patterns) {
				if (MATCHER.match(pattern, request.getRequestURI())) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean permissionAllV2() {
		return permissionAll();
	}
}
