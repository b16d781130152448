/*
 * Declares a Feign client for the drarara-thirdpart service in which each method maps to its own
 * path under /client and hands back the remote R result unchanged. Single-id and list updates for
 * depts and users go to separate endpoints.
 */
package com.drarara.thirdpart.feign;

import java.util.List;

import org.springblade.core.tool.api.R;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

@FeignClient(value = "drarara-thirdpart")
public interface IitoryAndOutIdClient {
	String API_PREFIX = "/client";
	String SAVE_ITORY_AND_OUTID = API_PREFIX +"/saveItoryAndOutId";
	String UPDATE_CUST_DEPT = API_PREFIX +"/updateCustDept";
	String UPDATE_CUST_USER = API_PREFIX +"/updateCustUser";
	String UPDATE_CUST_DEPT_LIST = API_PREFIX +"/updateCustDeptList";
	String UPDATE_CUST_USER_LIST = API_PREFIX +"/updateCustUserList";


	/**
	 * This is the only GET in the interface, so outId, dormCode and ioType all travel in the query
	 * string.
	 */
	@GetMapping(SAVE_ITORY_AND_OUTID)
	R saveItoryAndOutId(@RequestParam("outId") String outId, @RequestParam("dormCode") String dormCode, @RequestParam("ioType") String ioType);

	@PostMapping(UPDATE_CUST_DEPT)
	R updateCustDept(@RequestParam("id") String id);

	@PostMapping(UPDATE_CUST_USER)
	R updateCustUser(@RequestParam("id") String id);

	@PostMapping(UPDATE_CUST_DEPT_LIST)
	R updateCustDeptList(@RequestParam("ids") List<String> ids);

	@PostMapping(UPDATE_CUST_USER_LIST)
	R updateCustUserList(@RequestParam("ids") List<String> ids);
}
