/*
 * Feign client for the drarara-thirdpart service that calls GET /client/get-dataassets_data and
 * returns a paged DataAssetsResDTO wrapped in R.
 */
package com.drarara.thirdpart.feign;

import com.drarara.thirdpart.dto.DataAssetsReqDTO;
import com.drarara.thirdpart.dto.DataAssetsResDTO;

import org.springblade.core.tool.api.R;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.cloud.openfeign.SpringQueryMap;
import org.springframework.web.bind.annotation.GetMapping;

@FeignClient(value = "drarara-thirdpart")
public interface IDataAssetsClient {

	String API_PREFIX = "/client";
	String GET_DATAASSETS_DATA = API_PREFIX + "/get-dataassets_data";

	@GetMapping(GET_DATAASSETS_DATA)
	R<DataAssetsResDTO> getData(@SpringQueryMap DataAssetsReqDTO dto);
}
