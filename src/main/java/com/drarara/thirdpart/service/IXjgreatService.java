/*
 * The same token-then-data contract as IDataAssetsService, for the XjGreat request and response
 * types.
 */
package com.drarara.thirdpart.service;

import com.drarara.thirdpart.dto.XjGreatDataReqDTO;
import com.drarara.thirdpart.dto.XjGreatDataResDTO;

public interface IXjgreatService {

	public String getToken();
	public XjGreatDataResDTO getData(XjGreatDataReqDTO reqDTO);
}
