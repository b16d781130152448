/*
 * Reads paged data from a data-platform open API whose settings are stored under the config code
 * "xjgreatData". getToken loads the base URL, key and secret and stores the base URL in the field
 * xjUrl. It then returns a token cached in BladeRedis, or fetches one with a GET and caches it.
 * getData calls getToken first because it builds its request URL from xjUrl. It then adds paging
 * and optional extra query parameters and maps the result page into an XjGreatDataResDTO. The
 * xjUrl field is shared by every caller of this service bean.
 */
package com.drarara.thirdpart.service.impl;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;

import com.alibaba.fastjson.JSONArray;
import com.drarara.thirdpart.dto.XjGreatDataReqDTO;
import com.drarara.thirdpart.dto.XjGreatDataResDTO;
import com.drarara.thirdpart.service.IXjgreatService;
import com.drarara.thirdpart.utils.ConfigNewUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jodd.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.log.exception.ServiceException;
import org.springblade.core.redis.cache.BladeRedis;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 希嘉数据中台接口实现
 */
@Service
public class XjgreatServiceImpl implements IXjgreatService {
	private static final Logger log = LoggerFactory.getLogger(XjgreatServiceImpl.class);

	// 配置取值相关key
	private final String XJGREAT_URL = "xjgreat_url";
	private final String APP_KEY = "app_key";
	private final String APP_SECRET = "app_secret";
	private final String TOKEN_API = "/open_api/authentication/get_access_token";

	// 接口返回json中code，执行成功的值
	private final Integer SUCCESS_CODE = 10000;

	/**
	 * Written on every getToken call, including cache hits, and read by getData. It stays empty
	 * until getToken has run once.
	 */
	private String xjUrl = "";

	@Autowired
	BladeRedis bladeRedis;

	@Override
	public String getToken() {
		String token = "";

		JSONObject configJson = ConfigNewUtils.getJsonObjectByCode("xjgreatData");
		if (configJson == null) {
			throw new ServiceException("请检查第三方配置 希嘉数据中台 的参数配置是否正确");
		}
		xjUrl = configJson.getStr(XJGREAT_URL);
		String appKey = configJson.getStr(APP_KEY);
		String secret = configJson.getStr(APP_SECRET);
		String tokenUrl = xjUrl + TOKEN_API;
		try {
			Object value = bladeRedis.get("xjGreat:token:appid:".concat(appKey));
			if (value != null) {
				token = value.toString();
			} else {
				// Key and secret go in the query string. The log line below prints only tokenUrl,
				// without them.
				String get_access_token_url = tokenUrl + "?key=" + appKey + "&secret=" + secret;
				log.info("=====获取希嘉数据中台token 请求：token_url={}", tokenUrl);
				String res = HttpUtil.get(get_access_token_url);
				log.info("=====获取希嘉数据中台token 返回：{}", res);

				com.alibaba.fastjson.JSONObject resJson = com.alibaba.fastjson.JSONObject.parseObject(res);
				Integer code = resJson.getInteger("code");
				if (SUCCESS_CODE.equals(code)) {
					com.alibaba.fastjson.JSONObject result = resJson.getJSONObject("result");
					token = result.getString("access_token");
					Long expires_in = result.getLong("expires_in");
					// The token is cached 60 seconds shorter than the server's lifetime, so
					// expires_in 7200 is stored for 7140 seconds. A missing expires_in fails when
					// unboxed and ends in the catch block.
					bladeRedis.setEx("xjGreat:token:appid:".concat(appKey), token, expires_in - 60l);
				}
				else{
					// On failure only a log entry is written, and the method returns an empty
					// token.
					log.error("获取希嘉数据中台token失败");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServiceException("调用希嘉数据中台获取token异常");
		}
		return token;
	}

	@Override
	public XjGreatDataResDTO getData(XjGreatDataReqDTO reqDTO) {
		String accessToken = this.getToken();
		Integer pageIndex = reqDTO.getPageIndex() == null ? 1 : reqDTO.getPageIndex();
		Integer pageSize = reqDTO.getPageSize() == null ? 100 : reqDTO.getPageSize();

		XjGreatDataResDTO xjgreatDataResDTO = null;
		// With a blank token no request is made, and the method returns null.
		if (StringUtil.isNotBlank(accessToken)) {
			try {
				// dataApi is concatenated directly to the base URL, so the two must fit together
				// at the slash between them.
				String dataUrl = xjUrl + reqDTO.getDataApi() +
					"?access_token=" + accessToken +
					"&page=" + pageIndex +
					"&per_page=" + pageSize;
				String extraParams = "";
				// params must be a JSON object string. Each entry's key and String.valueOf(value)
				// are URL-encoded in UTF-8, so {"type":"a b"} adds "&type=a+b".
				if(StringUtil.isNotEmpty(reqDTO.getParams())){
					// 有传额外请求参数
					com.alibaba.fastjson.JSONObject paramMapJson = com.alibaba.fastjson.JSONObject.parseObject(reqDTO.getParams());
					Map<String, Object> paramMap = paramMapJson.getInnerMap();
					for(String key : paramMap.keySet()){
						dataUrl += "&" + URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(String.valueOf(paramMap.get(key)), "UTF-8");
					}
				}

				// The access token is replaced by "***" so it does not appear in the log.
				log.info("=====获取希嘉数据中台data 请求：dataUrl={}", dataUrl.replace(accessToken, "***"));
				String dataRes = HttpUtil.get(dataUrl);
				log.info("=====获取希嘉数据中台data 请求：dataRes={}", dataRes);

				com.alibaba.fastjson.JSONObject resJson = com.alibaba.fastjson.JSONObject.parseObject(dataRes);
				Integer code = resJson.getInteger("code");
				// Any other code, or a missing "result", leaves the return value null.
				if (SUCCESS_CODE.equals(code)) {
					com.alibaba.fastjson.JSONObject result = resJson.getJSONObject("result");
					if (result != null) {
						xjgreatDataResDTO = new XjGreatDataResDTO();
						Integer pageIndexRes = result.getInteger("page");
						Integer pageSizeRes = result.getInteger("per");
						Integer totalPage = result.getInteger("max_page");
						xjgreatDataResDTO.setPageIndex(pageIndexRes);
						xjgreatDataResDTO.setPageSize(pageSizeRes);
						xjgreatDataResDTO.setTotalPage(totalPage);

						JSONArray dataJson = result.getJSONArray("data");
						// dataMap stays null when "data" is missing or empty.
						if (CollectionUtil.isNotEmpty(dataJson)) {
							List<Map<String, Object>> dataList = new ArrayList<>();
							for (int i = 0; i < dataJson.size(); i++) {
								com.alibaba.fastjson.JSONObject recordJson = dataJson.getJSONObject(i);
								dataList.add(recordJson.getInnerMap());
							}
							xjgreatDataResDTO.setDataMap(dataList);
						}
					}
				}
				else{
					log.error("获取希嘉数据中台data失败");
				}
			} catch (Exception e) {
				e.printStackTrace();
				// The cause is only printed, and callers receive this generic message.
				throw new ServiceException("调用希嘉数据中台获取data异常");
			}
		}
		return xjgreatDataResDTO;
	}
}
