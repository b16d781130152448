/*
 * Feign client for the drarara-thirdpart service: it fetches a user's info with a GET to
 * /client/userinfo-by-account, passing the account as a query parameter, and returns a hutool
 * JSONObject.
 */
package com.drarara.thirdpart.feign;

import cn.hutool.json.JSONObject;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

@FeignClient("drarara-thirdpart")
public interface IPoaUserInfoClient {
    String API_PREFIX = "/client";
    String GET_USERINFO_BY_ACCOUNT = API_PREFIX + "/userinfo-by-account";
    @GetMapping(GET_USERINFO_BY_ACCOUNT)
    JSONObject getUserInfoByAccount(@RequestParam("account") String account);
}
