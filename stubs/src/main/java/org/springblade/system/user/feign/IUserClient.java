/*
 * Stand-in for the SpringBlade user Feign client IUserClient (blade-system-api / blade-user-api are not served):
 * the user service calls this service makes. Served by stubs/PlatformServer.java or the real blade-user.
 */
package org.springblade.system.user.feign;

import com.alibaba.fastjson.JSONObject;
import org.springblade.core.tool.api.R;
import org.springblade.system.user.entity.User;
import org.springblade.system.user.vo.UserVO;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Feign client to the blade-user service under /client/user; both page queries take current and
 * size and return the page as a raw fastjson JSONObject rather than a typed page.
 */
@FeignClient(value = "blade-user", contextId = "iUserClient")
public interface IUserClient {

	String API_PREFIX = "/client/user";

	@GetMapping(API_PREFIX + "/info-by-id")
	R<User> userInfoById(@RequestParam("userId") Long userId);

	@GetMapping(API_PREFIX + "/info-by-account")
	R<User> userByAccount(@RequestParam("tenantId") String tenantId, @RequestParam("account") String account);

	@PostMapping(API_PREFIX + "/create")
	R<User> createUser(@RequestBody User user);

	@GetMapping(API_PREFIX + "/vo")
	R<UserVO> getUserVo(@RequestParam("tenantId") String tenantId, @RequestParam("account") String account);

	@GetMapping(API_PREFIX + "/page")
	R<JSONObject> getUserPagelist(@RequestParam(value = "account", required = false) String account, @RequestParam(value = "name", required = false) String name,
								  @RequestParam("tenantId") String tenantId, @RequestParam("current") int current, @RequestParam("size") int size);

	@GetMapping(API_PREFIX + "/page-by-or")
	R<JSONObject> getUserPagelistByOR(@RequestParam(value = "deptId", required = false) String deptId, @RequestParam(value = "roleId", required = false) String roleId,
									  @RequestParam("tenantId") String tenantId, @RequestParam("current") int current, @RequestParam("size") int size);
}
