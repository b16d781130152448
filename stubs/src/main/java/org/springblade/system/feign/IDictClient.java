/*
 * Stand-in for the SpringBlade system service's dictionary Feign client (blade-system-api is not
 * served). It calls the platform stand-in in stubs/ (or the real blade-system service).
 */
package org.springblade.system.feign;

import org.springblade.core.tool.api.R;
import org.springblade.system.entity.Dict;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

import java.util.List;

@FeignClient(value = "blade-system", contextId = "iDictClient")
public interface IDictClient {

	String API_PREFIX = "/client/dict";

	@GetMapping(API_PREFIX + "/value")
	R<String> getValue(@RequestParam("code") String code, @RequestParam("dictKey") String dictKey);

	@GetMapping(API_PREFIX + "/list")
	R<List<Dict>> getList(@RequestParam("code") String code);
}
