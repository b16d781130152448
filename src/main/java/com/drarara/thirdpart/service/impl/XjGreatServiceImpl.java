/*
 * Fetches paged records from an external data platform over HTTP GET, authenticating with an
 * access token cached in Redis. getToken reads the "xjgreatData" configuration, stores the base
 * URL in the xjUrl field, and returns either a cached token or a newly requested one. getData
 * calls getToken first and then builds its URL from that same field, which is shared across calls
 * on this bean. getAllData collects every page by recursing through getData, adding each page's
 * record maps to one list. Failures during either HTTP step are rethrown as ServiceException.
 */
package com.drarara.thirdpart.service.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;

import com.alibaba.fastjson.JSONArray;
import com.drarara.thirdpart.dto.XjGreatDataReqDTO;
import com.drarara.thirdpart.dto.XjGreatDataResDTO;
import com.drarara.thirdpart.service.IXjGreatService;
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

@Service
public class XjGreatServiceImpl implements IXjGreatService {

	private static final Logger log = LoggerFactory.getLogger(XjGreatServiceImpl.class);

	private final String XJ_GREAT_URL = "xjgreat_url";
	private final String APP_KEY = "app_key";
	private final String APP_SECRET = "app_secret";
	private final String TOKEN_API = "/open_api/authentication/get_access_token";
	/**
	 * Both the token and data responses count as successful only when their "code" equals 10000.
	 */
	private final Integer SUCCESS_CODE = 10000;

	/**
	 * The app key is appended to this prefix, so each app key caches its own token.
	 */
	private final String XJ_GREAT_TOKEN_APPID = "xjGreat:token:appid:";

	/**
	 * Written by getToken and read by getData when it builds the data URL.
	 */
	private String xjUrl = "";

	@Autowired
	BladeRedis bladeRedis;
	/**
	获取 access_token
	 */
	@Override
	public String getToken(){
		String token = "";

		JSONObject configJson = ConfigNewUtils.getJsonObjectByCode("xjgreatData");
		if (configJson == null) {
			throw new ServiceException("请检查第三方配置 希嘉数据中台 的参数配置是否正确");
		}
		// Overwritten on every token request, including when the token comes from the cache.
		xjUrl = configJson.getStr(XJ_GREAT_URL);
		String appKey = configJson.getStr(APP_KEY);
		String secret = configJson.getStr(APP_SECRET);
		String tokenUrl = xjUrl + TOKEN_API;
		try {
			// A cached token is reused until its Redis entry expires.
			Object value = bladeRedis.get(XJ_GREAT_TOKEN_APPID.concat(appKey));
			if (value != null) {
				token = value.toString();
			} else {
				String get_access_token_url = tokenUrl + "?key=" + appKey + "&secret=" + secret;
				// The logged URL leaves out the secret that the real request carries.
				log.info("=====获取希嘉数据中台token 请求：token_url={}",tokenUrl + "?key=" + appKey);

				String res = HttpUtil.get(get_access_token_url);

				log.info("=====获取希嘉数据中台token 返回：{}",res);
				com.alibaba.fastjson.JSONObject resJson = com.alibaba.fastjson.JSONObject.parseObject(res);
				Integer code = resJson.getInteger("code");
				// On a non-success code, token stays empty and is returned, and getData then
				// returns an empty result.
				if(SUCCESS_CODE.equals(code)){
					com.alibaba.fastjson.JSONObject result = resJson.getJSONObject("result");
					token = result.getString("access_token");
					// For example, expires_in 7200 caches the token for 7140 seconds.
					Long expires_in = result.getLong("expires_in");
					// 缓存时间比有效期少60秒
					bladeRedis.setEx(XJ_GREAT_TOKEN_APPID.concat(appKey), token, expires_in - 60);
				}else{
					log.error("获取希嘉数据中台token失败");
				}
			}
			return token;
		} catch (Exception e) {
			// Any failure in the cache lookup, the HTTP call or the JSON parsing becomes a
			// ServiceException.
			e.printStackTrace();
			throw new ServiceException("调用希嘉数据中台获取token异常");
		}

	}

	@Override
	public XjGreatDataResDTO getData(XjGreatDataReqDTO req){
		XjGreatDataResDTO res = new XjGreatDataResDTO();

		String accessToken = this.getToken();
		// A blank token returns a DTO with no fields set.
		if(StringUtil.isBlank(accessToken)){
			return res;
		}

		// dataApi is checked only after the token is fetched.
		Assert.notBlank(req.getDataApi(),"参数缺失，请检查");
		// Page defaults are 1 for the index and 100 for the size.
		Integer pageIndex = req.getPageIndex() == null ? 1 : req.getPageIndex();
		Integer pageSize = req.getPageSize() == null ? 100 : req.getPageSize();

		try{
			// For example, with base B, api /x, token T and the defaults, the URL is
			// B/x?access_token=T&page=1&per_page=100.
			String dataUrl = StrUtil.format("{}{}?access_token={}&page={}&per_page={}", xjUrl, req.getDataApi(), accessToken, pageIndex, pageSize);
			if(StringUtil.isNotEmpty(req.getParams())){
				// params is JSON object text; each key and value is URL-encoded as UTF-8 and
				// appended, e.g. {"k":"a b"} adds &k=a+b.
				com.alibaba.fastjson.JSONObject paramMapJson = com.alibaba.fastjson.JSONObject.parseObject(req.getParams());
				Map<String, Object> paramMap = paramMapJson.getInnerMap();
				for (String key : paramMap.keySet()){
					dataUrl = dataUrl + "&" + URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(String.valueOf(paramMap.get(key)), "UTF-8");
				}
			}
			log.info("=====获取希嘉数据中台data 请求：dataUrl={}",dataUrl);
			String dataRes = HttpUtil.get(dataUrl);
			log.info("=====获取希嘉数据中台data 请求：dataRes={}",dataRes);
			com.alibaba.fastjson.JSONObject resJson = com.alibaba.fastjson.JSONObject.parseObject(dataRes);
			Integer code = resJson.getInteger("code");
			if(SUCCESS_CODE.equals(code)){
				com.alibaba.fastjson.JSONObject result = resJson.getJSONObject("result");
				// Without a "result" object the empty DTO is returned.
				if(result != null){
					res = new XjGreatDataResDTO();
					Integer pageIndexRes = result.getInteger("page");
					Integer pageSizeRes = result.getInteger("per");
					Integer totalPage = result.getInteger("max_page");
					res.setPageIndex(pageIndexRes);
					res.setPageSize(pageSizeRes);
					res.setTotalPage(totalPage);

					JSONArray dataJson = result.getJSONArray("data");
					if(CollectionUtil.isNotEmpty(dataJson)){
						List<Map<String, Object>> dataList = new ArrayList<>();
						for (int i = 0; i < dataJson.size(); i++){
							com.alibaba.fastjson.JSONObject recordJson = dataJson.getJSONObject(i);
							// Each record's inner map is added as is.
							dataList.add(recordJson.getInnerMap());
						}
						res.setDataMap(dataList);
					}
				}
			}else{
				log.error("获取希嘉数据中台data失败");
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The cause is printed, not chained into the thrown exception.
			throw new ServiceException("调用希嘉数据中台获取data异常");
		}

		return res;
	}

	@Override
	public List<Map<String, Object>> getAllData(XjGreatDataReqDTO req) {
		// The caller's request object is changed: its page index is set to 1 and its page size to
		// 1000.
		Assert.notBlank(req.getDataApi(),"参数缺失，请检查");
		req.setPageIndex(1);
		req.setPageSize(1000);
		List<Map<String, Object>> dataList = new ArrayList<>();
		getRecursionData(req, dataList);
		return dataList;
	}

	private void getRecursionData(XjGreatDataReqDTO req, List<Map<String, Object>> list){
		// Only the first page is logged here; later pages are logged before each recursive call.
		if(req.getPageIndex() == 1){
			log.info("==开始请求希嘉数据,第【{}】页", req.getPageIndex());
		}
		XjGreatDataResDTO res = this.getData(req);
		Integer pageIndex = res.getPageIndex();
		Integer totalPage = res.getTotalPage();
		List<Map<String, Object>> dataMapList = res.getDataMap();
		// An empty or missing data list ends the recursion, even if more pages are reported.
		if(CollUtil.isNotEmpty(dataMapList)){
			list.addAll(dataMapList);
			// For example, with max_page 3, pages 1, 2 and 3 are each fetched one level deeper,
			// and the recursion stops when page equals max_page.
			if(totalPage > pageIndex){
				// The next index comes from the page number in the response, not the one in the
				// request.
				req.setPageIndex(pageIndex + 1);
				log.info("==开始请求离校缴费数据，第【{}/{}】页", req.getPageIndex(), totalPage);
				getRecursionData(req,list);
			}
		}
	}

}
