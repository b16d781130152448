/*
 * Reads paged records from a data-assets gateway whose settings are stored under the config code
 * "swDataassets". getToken reads the base URL, appid and secret. It returns a token cached in
 * BladeRedis per appid, or posts the credentials to the token endpoint and caches the answer for
 * 3000 seconds. getData calls getToken and looks up an API id in the same config. It sends the
 * token and a JSON query string to the data endpoint and copies the page counters and records into
 * a DataAssetsResDTO.
 */
package com.drarara.thirdpart.service.impl;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson.JSONArray;
import com.drarara.thirdpart.dto.DataAssetsReqDTO;
import com.drarara.thirdpart.dto.DataAssetsResDTO;
import com.drarara.thirdpart.service.IDataAssetsService;
import com.drarara.thirdpart.utils.ConfigNewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.log.exception.ServiceException;
import org.springblade.core.redis.cache.BladeRedis;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 树维数据资产接口实现
 */
@Service
public class SwDataAssetsServiceImpl implements IDataAssetsService {
	private static final Logger log = LoggerFactory.getLogger(SwDataAssetsServiceImpl.class);

	// 配置取值相关key
	private final String DATAASSETS_URL_KEY = "dataassets_url";
	private final String APPID_KEY = "appid";
	private final String SECRET_KEY = "secret";
	private final String TOKEN_API = "/gateway-api/jwt/token";
	private final String DATA_API = "/gateway-api/api/agent/data-service/api-use";
	/**
	 * Appended to the request's sync code to build the config key of the API id, so sync code
	 * "student" is looked up as "student_api_id".
	 */
	private final String API_ID_SUFFIX = "_api_id";

	@Autowired
	BladeRedis bladeRedis;

	@Override
	public String getToken() {
		// Stays empty when the gateway answers with a status other than "200", so a caller can get
		// an empty token without any exception.
		String token = "";

		JSONObject configJson = ConfigNewUtils.getJsonObjectByCode("swDataassets");
		if (configJson == null){
			throw new ServiceException("请检查第三方配置 树维数据资产 的参数配置是否正确");
		}
		String url = configJson.getStr(DATAASSETS_URL_KEY);
		String appid = configJson.getStr(APPID_KEY);
		String secret = configJson.getStr(SECRET_KEY);
		String tokenUrl = url + TOKEN_API;
		try {
			// The cache key ends with the appid, so each configured appid keeps its own cached
			// token.
			Object value = bladeRedis.get("swDataassets:token:appid:".concat(appid));
			if (value != null) {
				token = value.toString();
			} else {
				Map<String, String> params = new HashMap<>();
				params.put("appid", appid);
				params.put("secret", secret);
				Map<String, String> headers = new HashMap<>();
				headers.put("Content-Type", "application/json;charset=UTF-8");
				String jsonData = JSONUtil.parse(params).toString();
				log.info("=====获取数据资产token 请求：token_url={}，appid={}", tokenUrl, appid);
				String res = HttpUtil.post(tokenUrl, jsonData);
				log.info("=====获取数据资产token 返回：{}", res);
				com.alibaba.fastjson.JSONObject resJson = com.alibaba.fastjson.JSONObject.parseObject(res);
				// The status is compared as text, so both a numeric 200 and the string "200" count
				// as success. A missing status fails on toString and ends in the catch block
				// below.
				if ("200".equals(resJson.get("status").toString())) {
					token = resJson.getString("data");
					// 3000s 后过期
					bladeRedis.setEx("swDataassets:token:appid:".concat(appid), token, 3000l);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The original exception is only printed, so callers see just this generic message.
			throw new ServiceException("调用数据资产获取data异常");
		}

		return token;
	}

	/**
	 * 获取数据
	 *
	 * @param requestDTO
	 * @return
	 */
	@Override
	public DataAssetsResDTO getData(DataAssetsReqDTO requestDTO) {
		DataAssetsResDTO responseDTO = new DataAssetsResDTO();

		String url = ConfigNewUtils.getValueByCodeAndKey("swDataassets", DATAASSETS_URL_KEY);
		String dataUrl = url + DATA_API;
		// Each sync code needs its own "<code>_api_id" entry under "swDataassets". If the entry is
		// missing, apiId is null and the request still goes out with that id.
		String apiIdKey = requestDTO.getSyncCode() + API_ID_SUFFIX;
		String apiId = ConfigNewUtils.getValueByCodeAndKey("swDataassets", apiIdKey);
		Map<String, Object> params = new HashMap<>();
		// A ServiceException from getToken stops the call before any data request. An empty token
		// is still sent as is.
		params.put("token", this.getToken());
		com.alibaba.fastjson.JSONObject jsonStr = new com.alibaba.fastjson.JSONObject();
		jsonStr.put("id", apiId);
		jsonStr.put("pageIndex", requestDTO.getPageIndex());
		jsonStr.put("pageSize", requestDTO.getPageSize());
		// The params array always holds exactly one object. It is empty when updateTime is blank;
		// otherwise it carries updateTime under the key "SJC".
		JSONArray array = new JSONArray();
		com.alibaba.fastjson.JSONObject paramsObj = new com.alibaba.fastjson.JSONObject();
		if (StrUtil.isNotBlank(requestDTO.getUpdateTime())) {
			paramsObj.put("SJC", requestDTO.getUpdateTime());
		}
		array.add(paramsObj);
		jsonStr.put("params", array);
		params.put("jsonStr", jsonStr.toJSONString());
		try {
			log.info("=====获取数据资产data 请求：data_url={}，json_data={}", dataUrl, jsonStr.toJSONString());
			// Hutool's get with a parameter map puts both entries into the query string,
			// URL-encoded, so the whole JSON query travels in the URL.
			String res = HttpUtil.get(dataUrl, params);
			log.info("=====获取数据资产data 返回：{}", res);
			com.alibaba.fastjson.JSONObject resJson = com.alibaba.fastjson.JSONObject.parseObject(res);
			// With any other status the method returns a DTO whose fields are all unset, without
			// an exception.
			if ("200".equals(resJson.get("status").toString())) {
				com.alibaba.fastjson.JSONObject data = resJson.getJSONObject("data");
				Integer pageIndex = data.getInteger("pageIndex");
				Integer totalPages = data.getInteger("totalPages");
				Integer pageSize = data.getInteger("pageSize");
				Integer totalCount = data.getInteger("totalCount");
				responseDTO.setPageIndex(pageIndex);
				responseDTO.setPageSize(pageSize);
				responseDTO.setTotalPages(totalPages);
				responseDTO.setTotalCount(totalCount);
				JSONArray recordJsonArray = data.getJSONArray("list");
				// recordList stays null when "list" is missing or empty, so callers must check for
				// null, not only for an empty list.
				if (recordJsonArray != null && recordJsonArray.size() > 0) {
					List<Map<String, Object>> recordList = new ArrayList<>();
					for (int i = 0; i < recordJsonArray.size(); i++) {
						com.alibaba.fastjson.JSONObject recordJson = recordJsonArray.getJSONObject(i);
						recordList.add(recordJson.getInnerMap());
					}
					responseDTO.setRecordList(recordList);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServiceException("调用数据资产获取data异常");
		}

		return responseDTO;
	}
}
