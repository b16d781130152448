/*
 * Feign client for the drarara-thirdpart service that looks up a JSON object by its code, sending
 * a GET to /client/getJsonObjectByCode and returning the reply as an untyped R.
 */
package com.drarara.thirdpart.feign;

import org.springblade.core.tool.api.R;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

@FeignClient("drarara-thirdpart")
public interface IConfigNewClient {
    String API_PREFIX = "/client";
    String GET_JSON_BY_CODE = API_PREFIX + "/getJsonObjectByCode";
    String GET_USER_ACESS_TOKEN = API_PREFIX + "/GetSysUserAcessToken";

    /**
     * The code is sent as a query parameter named code.
     */
    @GetMapping(GET_JSON_BY_CODE)
    R getJsonObjectByCode(@RequestParam("code") String code);
}
