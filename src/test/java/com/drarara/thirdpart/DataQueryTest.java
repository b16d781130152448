/*
 * Calls three Feign clients the way other services do: the data-assets client pages records by an
 * interface code and an update time, and two Xijia-data clients page or fetch whole result sets
 * for a data API path. Each test first writes that vendor's settings with thirdpartConfig, with
 * the base URL pointing at the HTTP server on FACE. It then calls the clients and checks totals,
 * page counts and record fields. Before every test forgetTokens clears the Redis token keys of
 * both app ids.
 */
package com.drarara.thirdpart;

import com.drarara.ThirdpartTestBase;
import com.drarara.thirdpart.dto.DataAssetsReqDTO;
import com.drarara.thirdpart.dto.DataAssetsResDTO;
import com.drarara.thirdpart.dto.XjGreatDataReqDTO;
import com.drarara.thirdpart.dto.XjGreatDataResDTO;
import com.drarara.thirdpart.feign.IDataAssetsClient;
import com.drarara.thirdpart.feign.IXjGreatClient;
import com.drarara.thirdpart.feign.IXjgreatClient;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.util.CollectionUtils;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Data-asset queries (DA1) and the Xijia data platform queries (DA2), called through their Feign
 * clients as other services do, against stubs/FaceServer.java.
 */
class DataQueryTest extends ThirdpartTestBase {

	/**
	 * Base address shared by both configs; each vendor URL is this plus its own path, /dataassets
	 * or /xjgreat.
	 */
	static final String FACE = "http://127.0.0.1:18230";
	/**
	 * Data API path sent as dataApi; with the nj filter it yields two rows, and without a filter
	 * three, as the assertions below rely on.
	 */
	static final String STUDENTS = "/open_api/customization/tgxxsxsjbxx/full";

	@Autowired
	private RedisTemplate<String, Object> redisTemplate;

	@Autowired
	private IDataAssetsClient dataAssetsClient;

	@Autowired
	private IXjgreatClient xjgreatClient;

	@Autowired
	private IXjGreatClient xjGreatClient;

	@BeforeEach
	void forgetTokens() {
		// tokens of an earlier run of the stand-in are unknown to it now
		redisTemplate.delete("swDataassets:token:appid:sw-thirdpart-01");
		// Each key ends in the app id written by the tests, appid for data assets and app_key for
		// Xijia.
		redisTemplate.delete("xjGreat:token:appid:xj-thirdpart-01");
	}

	@Test
	void dataAssetsAreQueriedByInterfaceAndUpdateTime() throws Exception {
		// The config carries the base URL, credentials and one api id for each of the prefixes xs
		// and js; the requests below switch syncCode between these two prefixes.
		thirdpartConfig("swDataassets", "{\"dataassets_url\":\"" + FACE + "/dataassets\",\"appid\":\"sw-thirdpart-01\",\"secret\":\"SwDataAssetsSecret0123456789\","
			+ "\"xs_api_id\":\"api-xs-0001\",\"js_api_id\":\"api-js-0002\"}");
		DataAssetsReqDTO req = new DataAssetsReqDTO();
		req.setSyncCode("xs");
		req.setPageIndex(1);
		// With page size 1 and two matching records, totalCount is 2 and totalPages is 2, so page
		// 1 holds only the first record.
		req.setPageSize(1);
		req.setUpdateTime("2024-09-02 00:00:00");
		DataAssetsResDTO res = dataAssetsClient.getData(req).getData();
		assertEquals(2, res.getTotalCount());
		assertEquals(2, res.getTotalPages());
		// Data-asset records keep upper-case keys, XH here, unlike the lower-case xh of the Xijia
		// rows.
		assertEquals("2024002", res.getRecordList().get(0).get("XH"));

		// an interface not granted to this app answers nothing
		req.setSyncCode("js");
		// CollectionUtils.isEmpty is true for null as well as an empty list, so either answer
		// passes.
		assertTrue(CollectionUtils.isEmpty(dataAssetsClient.getData(req).getData().getRecordList()));
	}

	@Test
	void xijiaDataIsQueriedPageByPageAndWhole() throws Exception {
		thirdpartConfig("xjgreatData", "{\"xjgreat_url\":\"" + FACE + "/xjgreat\",\"app_key\":\"xj-thirdpart-01\",\"app_secret\":\"XjGreatSecret0123456789\"}");
		XjGreatDataReqDTO req = new XjGreatDataReqDTO();
		req.setDataApi(STUDENTS);
		req.setParams("{\"nj\":\"2024\"}");
		// pageIndex is left unset for this call; the answer is the first record, so an unset index
		// acts as page 1.
		req.setPageSize(1);
		// xjGreatClient and xjgreatClient are separate beans whose names differ only in letter
		// case; the test alternates them so both must return the same data.
		XjGreatDataResDTO page = xjGreatClient.getData(req).getData();
		assertEquals(2, page.getTotalPage());
		assertEquals("2024001", page.getDataMap().get(0).get("xh"));
		req.setPageIndex(2);
		assertEquals("2024002", xjgreatClient.getData(req).getData().getDataMap().get(0).get("xh"));

		// With the nj filter dropped, getAllData returns all three rows in one list, although the
		// page size is still 1.
		req.setParams(null);
		List<Map<String, Object>> all = xjGreatClient.getAllData(req).getData();
		assertEquals(3, all.size());

		// an interface not granted to this app answers nothing
		req.setDataApi("/open_api/customization/tjzgjbxx/full");
		assertTrue(CollectionUtils.isEmpty(xjGreatClient.getData(req).getData().getDataMap()));
		// Both clients must answer the path that is not granted with a null or empty data map.
		assertTrue(CollectionUtils.isEmpty(xjgreatClient.getData(req).getData().getDataMap()));
	}
}
