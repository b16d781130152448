/*
 * Declares the XjGreatClient backing service: a token fetch plus single-result and row-list
 * queries that share one request DTO.
 */
package com.drarara.thirdpart.service;

import com.drarara.thirdpart.dto.XjGreatDataReqDTO;
import com.drarara.thirdpart.dto.XjGreatDataResDTO;

import java.util.List;
import java.util.Map;

public interface IXjGreatService {

    /**
     * 获取access-token
     * @return
     */
    String getToken();

    XjGreatDataResDTO getData(XjGreatDataReqDTO reqDTO);

    List<Map<String, Object>> getAllData(XjGreatDataReqDTO reqDTO);

}
