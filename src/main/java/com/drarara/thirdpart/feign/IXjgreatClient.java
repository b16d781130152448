/*
 * Feign client that calls GET /client/get-xjgreat_data on drarara-thirdpart, sending
 * XjGreatDataReqDTO fields as query parameters and returning XjGreatDataResDTO inside R.
 */
package com.drarara.thirdpart.feign;

import com.drarara.thirdpart.dto.XjGreatDataReqDTO;
import com.drarara.thirdpart.dto.XjGreatDataResDTO;

import org.springblade.core.tool.api.R;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.cloud.openfeign.SpringQueryMap;
import org.springframework.web.bind.annotation.GetMapping;

@FeignClient(value = "drarara-thirdpart")
public interface IXjgreatClient {

	String API_PREFIX = "/client";
	/**
	 * Other clients of this service share the /client prefix, so this path must stay distinct from
	 * theirs.
	 */
	String GET_XJGREAT_DATA = API_PREFIX + "/get-xjgreat_data";

	@GetMapping(GET_XJGREAT_DATA)
	R<XjGreatDataResDTO> getData(@SpringQueryMap XjGreatDataReqDTO dto);
}
