/*
 * Implements IXjgreatClient by passing getData to IXjgreatService and wrapping the result in an R
 * data envelope; the class declares no request mapping of its own.
 */
package com.drarara.thirdpart.feign;

import com.drarara.thirdpart.dto.XjGreatDataReqDTO;
import com.drarara.thirdpart.dto.XjGreatDataResDTO;
import com.drarara.thirdpart.service.IXjgreatService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.tool.api.R;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class XjgreatClient implements IXjgreatClient{
	private static final Logger log = LoggerFactory.getLogger(XjgreatClient.class);
	/**
	 * Injected by field; exceptions from getData propagate unhandled.
	 */
	@Autowired
	IXjgreatService xjgreatService;
	@Override
	public R<XjGreatDataResDTO> getData(XjGreatDataReqDTO reqDTO){
		XjGreatDataResDTO data = xjgreatService.getData(reqDTO);
		return R.data(data);
	}
}
