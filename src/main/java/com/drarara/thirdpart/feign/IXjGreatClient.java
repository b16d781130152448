/*
 * Feign client that posts an XjGreatDataReqDTO as a JSON body to the drarara-thirdpart service,
 * asking for either a single result or all the data.
 */
package com.drarara.thirdpart.feign;

import com.drarara.thirdpart.dto.XjGreatDataReqDTO;
import com.drarara.thirdpart.dto.XjGreatDataResDTO;

import java.util.List;
import java.util.Map;

import org.springblade.core.tool.api.R;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * xjgreatData数据接口Client
 */
@FeignClient(
    value = "drarara-thirdpart"
)
public interface IXjGreatClient {

    String API_PREFIX = "/client";
    String GET_XJ_GREAT_DATA = API_PREFIX + "/get-xj-great-data";
    /**
     * Both paths take the same request DTO. Only the response shape differs: one
     * XjGreatDataResDTO, or a list of maps for the full data.
     */
    String GET_XJ_GREAT_ALL_DATA = API_PREFIX + "/get-xj-great-all-data";

    /**
     * 获取数据
     *
     * @param reqDTO 请求参数
     * @return 数据结果
     */
    @PostMapping(GET_XJ_GREAT_DATA)
    R<XjGreatDataResDTO> getData(@RequestBody XjGreatDataReqDTO reqDTO);

    /**
     * 此接口获取全部数据
     *
     * @param reqDTO 请求参数
     * @return 全部数据
     */
    @PostMapping(GET_XJ_GREAT_ALL_DATA)
    R<List<Map<String, Object>>> getAllData(@RequestBody XjGreatDataReqDTO reqDTO);

}
