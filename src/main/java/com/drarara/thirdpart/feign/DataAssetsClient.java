/*
 * Exposes the data-assets lookup over HTTP GET: Spring binds the request DTO from the request
 * parameters, IDataAssetsService.getData handles it, and the result is wrapped in an R data
 * envelope.
 */
package com.drarara.thirdpart.feign;

import com.drarara.thirdpart.dto.DataAssetsReqDTO;
import com.drarara.thirdpart.dto.DataAssetsResDTO;
import com.drarara.thirdpart.service.IDataAssetsService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.tool.api.R;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class DataAssetsClient implements IDataAssetsClient{

	private static final Logger log = LoggerFactory.getLogger(DataAssetsClient.class);

	@Autowired
    IDataAssetsService dataAssetsService;

	@Override
	@GetMapping("/client/get-dataassets_data")
	public R<DataAssetsResDTO> getData(DataAssetsReqDTO reqDTO){
		// Exceptions from the service are not caught here and propagate to the caller.
		DataAssetsResDTO resDTO = dataAssetsService.getData(reqDTO);
		return R.data(resDTO);
	}
}
