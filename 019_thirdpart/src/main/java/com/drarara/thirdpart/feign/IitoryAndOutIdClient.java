/*
 * Declarative Feign client for the drarara-thirdpart service. Each method becomes an HTTP call to
 * a /client path on that service, and each argument goes out as a named query parameter. The reply
 * is read into the framework result type R. The calls record a dormitory in/out event, optionally
 * with a start and end time, or update records by a single id or by a list of ids.
 */
package com.drarara.thirdpart.feign;

import java.util.List;

import org.springblade.core.tool.api.R;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Calls the "drarara-thirdpart" service through Feign. Each path and HTTP method below must match
 * that service's mapping exactly.
 */
@FeignClient("drarara-thirdpart")
public interface IitoryAndOutIdClient{
    /**
     * All seven endpoint paths are built from this prefix, so changing it moves every call at
     * once.
     */
    String API_PREFIX = "/client";
    String SAVE_ITORY_AND_OUTID = API_PREFIX + "/saveItoryAndOutId";
    String SAVE_ITORY_AND_OUTID_WITH_TIME_RANGE = API_PREFIX + "/saveItoryAndOutIdWithTimeRange";

    String UPDATE_CUST_DEPT = API_PREFIX + "/updateCustDept";

    String UPDATE_CUST_USER = API_PREFIX + "/updateCustUser";

    String UPDATE_CUST_DEPT_LIST = API_PREFIX + "/updateCustDeptList";

    String UPDATE_CUST_USER_LIST = API_PREFIX + "/updateCustUserList";

    String UPDATE_ITORY_RECORD = API_PREFIX + "/updateItoryRecord";


    @GetMapping(UPDATE_ITORY_RECORD)
    R updateItoryRecord(@RequestParam("id") String id);


    /**
     * Although this call saves data, it is a GET, so all four values travel in the query string.
     */
    @GetMapping(SAVE_ITORY_AND_OUTID)
    R saveItoryAndOutId(@RequestParam("outId")String outId,@RequestParam("dormCode")String dormCode,@RequestParam("ioType")String ioType,@RequestParam("bedId")String bedId);

    /**
     * Adds startTime and endTime as plain strings, so the server alone decides what format it
     * accepts.
     */
    @GetMapping(SAVE_ITORY_AND_OUTID_WITH_TIME_RANGE)
    R saveItoryAndOutIdWithTimeRange(@RequestParam("outId") String outId, @RequestParam("dormCode") String dormCode, @RequestParam("ioType") String ioType, @RequestParam("bedId") String bedId, @RequestParam("startTime") String startTime, @RequestParam("endTime") String endTime);

    @PostMapping(UPDATE_CUST_DEPT)
    R updateCustDept(@RequestParam("id") String id);

    @PostMapping(UPDATE_CUST_USER)
    R updateCustUser(@RequestParam("id") String id);

    /**
     * Spring Cloud OpenFeign expands a List request parameter into one repeated ids value per
     * element.
     */
    @PostMapping(UPDATE_CUST_DEPT_LIST)
    R updateCustDeptList(@RequestParam("ids") List<String> ids);

    @PostMapping(UPDATE_CUST_USER_LIST)
    R updateCustUserList(@RequestParam("ids") List<String> ids);



}
