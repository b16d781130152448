/*
 * Passes the given code to ConfigNewUtils.getJsonObjectByCode and returns the resulting JSON
 * object wrapped in R.data, exposed as a REST controller implementing IConfigNewClient.
 */
package com.drarara.thirdpart.feign;

import cn.hutool.json.JSONObject;

import com.drarara.thirdpart.utils.ConfigNewUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.tool.api.R;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ConfigNewClient implements IConfigNewClient {
	private static final Logger log = LoggerFactory.getLogger(ConfigNewClient.class);

	@Override
	public R getJsonObjectByCode(String code) {
		JSONObject jsonObjectByCode = ConfigNewUtils.getJsonObjectByCode(code);
		return R.data(jsonObjectByCode);
	}
}
