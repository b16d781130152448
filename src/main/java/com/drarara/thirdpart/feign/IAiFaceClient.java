/*
 * Declares a one-method Feign client that posts a visitor record to /client/addVisitor on the
 * service. The record holds a photo URL, identity and contact fields, a begin and end pair, and
 * places.
 */
package com.drarara.thirdpart.feign;

import org.springblade.core.tool.api.R;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Requests go to whatever instance is registered under the service name drarara-thirdpart. This
 * annotation sets no fallback.
 */
@FeignClient(value = "drarara-thirdpart")
public interface IAiFaceClient {
	String API_PREFIX = "/client";
	String ADD_VISITOR = API_PREFIX +"/addVisitor";

	/**
	 * All eleven arguments are sent as query parameters of a GET, so every value, the photo URL
	 * included, must fit in the request URL.
	 */
	@GetMapping(ADD_VISITOR)
	R addVisitor(@RequestParam("photoUrl") String photoUrl, @RequestParam("name")
		String name, @RequestParam("zjh") String zjh, @RequestParam("begin") String begin, @RequestParam("end") String end,
				 @RequestParam("phone") String phone, @RequestParam("dept") String dept, @RequestParam("bfr") String bfr, @RequestParam("bfroutid") String bfroutid,
				 @RequestParam("beizhu") String beizhu, @RequestParam("places") String places);
}
