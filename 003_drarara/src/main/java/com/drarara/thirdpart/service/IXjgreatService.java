package com.drarara.thirdpart.service;

import com.drarara.thirdpart.dto.XjgreatDataReqDTO;
import com.drarara.thirdpart.dto.XjgreatDataResDTO;

public interface IXjgreatService {

	public String getToken();
	public XjgreatDataResDTO getData(XjgreatDataReqDTO reqDTO);
}
