/*
 * Exposes a GET endpoint at /client/addVisitor that passes its eleven request parameters, in the
 * same order, to IAiFaceRecordService.addVisitor and returns that result unchanged.
 */
package com.drarara.integrating.aiface.feign;

import com.drarara.integrating.aiface.service.IAiFaceRecordService;
import com.drarara.thirdpart.feign.IAiFaceClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.tool.api.R;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.annotations.ApiIgnore;

@ApiIgnore
@RestController
public class AiFaceClient implements IAiFaceClient {
	private static final Logger log = LoggerFactory.getLogger(AiFaceClient.class);
	private IAiFaceRecordService iAiFaceRecordService;

	@GetMapping("/client/addVisitor")
	public R addVisitor(@RequestParam("photoUrl") String photoUrl, @RequestParam("name") String name, @RequestParam("zjh") String zjh
			, @RequestParam("begin") String begin, @RequestParam("end") String end, @RequestParam("phone") String phone,
						@RequestParam("dept") String dept, @RequestParam("bfr") String bfr, @RequestParam("bfroutid") String bfroutid,
						@RequestParam("beizhu") String beizhu, @RequestParam("places") String places) {
		log.debug("addVisitor");
		return iAiFaceRecordService.addVisitor(photoUrl,name,zjh,begin,end,phone,dept,bfr,bfroutid,beizhu,places);
	}


	/**
	 * The service arrives only through this constructor; nothing else assigns the field that
	 * addVisitor calls.
	 */
	public AiFaceClient(final IAiFaceRecordService iAiFaceRecordService) {
		this.iAiFaceRecordService = iAiFaceRecordService;
	}
}
