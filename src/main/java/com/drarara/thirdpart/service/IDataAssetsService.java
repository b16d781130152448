/*
 * Contract for the data-assets backend: obtain an access token, and fetch data for a request.
 */
package com.drarara.thirdpart.service;

import com.drarara.thirdpart.dto.DataAssetsReqDTO;
import com.drarara.thirdpart.dto.DataAssetsResDTO;

public interface IDataAssetsService {
	public String getToken();
	public DataAssetsResDTO getData(DataAssetsReqDTO reqDTO);
}
