/*
 * Exposes the two IXjGreatService data queries as POST endpoints that implement the IXjGreatClient
 * contract. Each method passes the request DTO straight to the service and wraps the result in
 * R.data, so any error handling lies in the service, and its exceptions propagate out of the
 * endpoint.
 */
package com.drarara.thirdpart.feign;

import com.drarara.thirdpart.dto.XjGreatDataReqDTO;
import com.drarara.thirdpart.dto.XjGreatDataResDTO;
import com.drarara.thirdpart.service.IXjGreatService;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.tool.api.R;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class XjGreatClient implements IXjGreatClient{

    private static final Logger log = LoggerFactory.getLogger(XjGreatClient.class);

    @Autowired
    IXjGreatService xjGreatService;

    @Override
    @PostMapping("/client/get-xj-great-data")
    public R<XjGreatDataResDTO> getData(XjGreatDataReqDTO reqDTO) {
        XjGreatDataResDTO data = xjGreatService.getData(reqDTO);
        return R.data(data);
    }


    @Override
    @PostMapping("/client/get-xj-great-all-data")
    public R<List<Map<String, Object>>> getAllData(XjGreatDataReqDTO reqDTO) {
        // Returns rows as generic maps rather than a typed DTO, while taking the same request type
        // as getData.
        List<Map<String, Object>> data = xjGreatService.getAllData(reqDTO);
        return R.data(data);
    }

}
