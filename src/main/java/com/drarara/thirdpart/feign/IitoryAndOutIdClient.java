/*
 * Declares remote calls into the drarara-thirdpart service, with every path built from API_PREFIX
 * except the export call. The GET calls send outId, dormCode, ioType and bedId. Later variants add
 * a startTime/endTime window, a granttype and, in NewB, a buildingCode. The POST calls pass one id
 * or a list of ids. Each method returns a raw R. The interface holds no state, so it sets no order
 * between calls.
 */
package com.drarara.thirdpart.feign;

import java.util.List;

import org.springblade.core.tool.api.R;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Targets the drarara-thirdpart service by name, so every path here must match one of that
 * service's /client endpoints exactly.
 */
@FeignClient("drarara-thirdpart")
public interface IitoryAndOutIdClient {
    String API_PREFIX = "/client";
    String SAVE_ITORY_AND_OUTID = API_PREFIX + "/saveItoryAndOutId";
    String SAVE_ITORY_AND_OUTID_WITH_TIME_RANGE = API_PREFIX + "/saveItoryAndOutIdWithTimeRange";
    String SAVE_ITORY_AND_OUTID_NEW = API_PREFIX + "/saveItoryAndOutIdNew";
    String SAVE_ITORY_AND_OUTID_NEW_A = API_PREFIX + "/saveItoryAndOutIdNewA";
    String SAVE_ITORY_AND_OUTID_NEW_B = API_PREFIX + "/saveItoryAndOutIdNewB";
    String UPDATE_CUST_DEPT = API_PREFIX + "/updateCustDept";
    String UPDATE_CUST_USER = API_PREFIX + "/updateCustUser";
    String UPDATE_CUST_DEPT_LIST = API_PREFIX + "/updateCustDeptList";
    String UPDATE_CUST_USER_LIST = API_PREFIX + "/updateCustUserList";
			String UPDATE_ITORY_RECORD = API_PREFIX + "/updateItoryRecord";
    /**
     * Unlike the other single-id updates, this one is sent as a GET, so the id goes in the query
     * string.
     */
    @GetMapping(UPDATE_ITORY_RECORD)
    R updateItoryRecord(@RequestParam ("id") String id);

    @GetMapping(SAVE_ITORY_AND_OUTID)
    R saveItoryAndOutId(@RequestParam("outId") String outId, @RequestParam("dormCode") String dormCode, @RequestParam("ioType") String ioType, @RequestParam("bedId") String bedId);

    /**
     * startTime and endTime are plain strings, so their format is whatever the server parses;
     * nothing here checks it.
     */
    @GetMapping(SAVE_ITORY_AND_OUTID_WITH_TIME_RANGE)
    R saveItoryAndOutIdWithTimeRange(@RequestParam("outId") String outId, @RequestParam("dormCode") String dormCode,
                                     @RequestParam("ioType") String ioType, @RequestParam("bedId") String bedId,
                                     @RequestParam("startTime") String startTime, @RequestParam("endTime") String endTime);

    /**
     * NewA below has exactly the same parameters and differs only in its path.
     */
    @GetMapping(SAVE_ITORY_AND_OUTID_NEW)
    R saveItoryAndOutIdNew(@RequestParam("outId") String outId,
                           @RequestParam("dormCode") String dormCode,
                           @RequestParam("ioType") String ioType,
                           @RequestParam("bedId") String bedId,
                           @RequestParam("startTime") String startTime,
                           @RequestParam("endTime") String endTime,
                           @RequestParam("granttype") Integer granttype);

    @GetMapping(value = SAVE_ITORY_AND_OUTID_NEW_A)
    R saveItoryAndOutIdNewA(@RequestParam("outId") String outId,
                            @RequestParam("dormCode") String dormCode,
                            @RequestParam("ioType") String ioType,
                            @RequestParam("bedId") String bedId,
                            @RequestParam("startTime") String startTime,
                            @RequestParam("endTime") String endTime,
                            @RequestParam("granttype") Integer granttype);

    /**
     * Feign binds these arguments by annotation name, not position, so where buildingCode sits
     * only matters to callers.
     */
    @GetMapping(value = SAVE_ITORY_AND_OUTID_NEW_B)
    R saveItoryAndOutIdNewB(@RequestParam("outId") String outId,
                            @RequestParam("buildingCode") String buildingCode,
                            @RequestParam("dormCode") String dormCode,
                            @RequestParam("ioType") String ioType,
                            @RequestParam("bedId") String bedId,
                            @RequestParam("startTime") String startTime,
                            @RequestParam("endTime") String endTime,
                            @RequestParam("granttype") Integer granttype);

    @PostMapping(UPDATE_CUST_DEPT)
    R updateCustDept(@RequestParam("id") String id);

    @PostMapping(UPDATE_CUST_USER)
    R updateCustUser(@RequestParam("id") String id);

    /**
     * Each element of the list becomes a repeated ids query parameter, so a long list makes a long
     * URL.
     */
    @PostMapping(UPDATE_CUST_DEPT_LIST)
    R updateCustDeptList(@RequestParam("ids") List<String> ids);

    @PostMapping(UPDATE_CUST_USER_LIST)
    R updateCustUserList(@RequestParam("ids") List<String> ids);

    /**
     * The path is a literal rather than built from API_PREFIX, so changing the prefix would not
     * move this endpoint.
     */
    @PostMapping("/client/exportAccessRecords")
    R recordByTemplate(@RequestParam(value = "stuNos") List<String> stuNos);
}
