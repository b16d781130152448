/*
 * Stand-in for the SpringBlade system Feign client for business dictionaries (blade-system-api / blade-user-api are not served):
 * used by DictBizCache. Served by stubs/PlatformServer.java or the real blade-system.
 */
package org.springblade.system.feign;

import org.springblade.core.tool.api.R;
import org.springblade.system.entity.DictBiz;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

import java.util.List;

@FeignClient(value = "blade-system", contextId = "iDictBizClient")
public interface IDictBizClient {

	String API_PREFIX = "/client/dict-biz";

	@GetMapping(API_PREFIX + "/value")
	R<String> getValue(@RequestParam("code") String code, @RequestParam("dictKey") String dictKey);

	@GetMapping(API_PREFIX + "/list")
	R<List<DictBiz>> getList(@RequestParam("code") String code);
}
