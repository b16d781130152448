/*
 * Exposes a GET endpoint under /v1/gdxy that runs one pass of the access-record sync in the
 * injected service and turns its Boolean outcome into a success or failure response with a fixed
 * message.
 */
package com.drarara.integrating.gdxy.controller;

import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.drarara.integrating.gdxy.service.IGdxyService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.tool.api.R;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/gdxy")
@Api(value = "样例学校", tags = "样例学校")
public class GdxyController {
	private final static Logger log = LoggerFactory.getLogger(GdxyController.class);
	@Autowired
	private IGdxyService gdxyService;
	
	@GetMapping("/combined")
	@ApiOperationSupport(order = 9)
    @ApiOperation(value = "通行记录同步", notes = "")
    public R combined(){
		// The call blocks until the whole fetch-and-save pass ends; true means the remote query
		// succeeded, not that any record was saved.
		Boolean b = gdxyService.combined();
		if (b == true) {
			return R.success("通行记录同步成功");
		}
		return R.fail("通行记录同步失败");
	}

}
