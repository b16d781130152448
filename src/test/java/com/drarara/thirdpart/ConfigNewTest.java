/*
 * Checks config rows in THIRDPART_CONFIG_NEW through the /confignew admin routes, and how the
 * lookup at /client/getJsonObjectByCode serves them. An enabled config is served and cached as
 * plain JSON under third-part::config_code: plus the code, and an edit is served on the next
 * lookup. A disabled, removed or unknown code gives empty data. Codes carry a random suffix so
 * runs do not meet rows from earlier runs. The dictionary test instead deletes its fixed code
 * first.
 */
package com.drarara.thirdpart;

import com.drarara.ThirdpartTestBase;
import com.jayway.jsonpath.JsonPath;
import org.junit.jupiter.api.Test;
import org.springblade.core.redis.cache.BladeRedis;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.ResultActions;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * The config admin (/confignew) and the config lookup (/client/getJsonObjectByCode) against THIRDPART_CONFIG_NEW and Redis.
 */
class ConfigNewTest extends ThirdpartTestBase {

	@Autowired
	private BladeRedis bladeRedis;

	@Autowired
	private JdbcTemplate jdbcTemplate;

	/**
	 * Without an id the body creates a row; with an id it updates that row.
	 */
	private ResultActions submit(String body) throws Exception {
		return mvc.perform(post("/confignew/submit").header(AUTH_HEADER, adminToken())
			.contentType(MediaType.APPLICATION_JSON).content(body));
	}

	/**
	 * Looks up a row's id by its code through the detail route, failing on a non-200 response.
	 */
	private String idOf(String code) throws Exception {
		String json = mvc.perform(get("/confignew/detail").param("configCode", code).header(AUTH_HEADER, adminToken()))
			.andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
		return JsonPath.read(json, "$.data.id");
	}

	private ResultActions client(String code) throws Exception {
		// No auth header is sent: the lookup is reached without a token, unlike the admin routes.
		return mvc.perform(get("/client/getJsonObjectByCode").param("code", code));
	}

	@Test
	void submitServesEnabledConfigAndEditClearsCache() throws Exception {
		// An 8-character UUID prefix makes the code unique for each run.
		String code = "c1" + UUID.randomUUID().toString().substring(0, 8);
		// The stored context holds an HTML-escaped &amp;, yet the lookup and the cached value both
		// hold a plain '&'.
		submit("{\"configCode\":\"" + code + "\",\"configEnable\":\"1\",\"configContext\":\"{\\\"cas_url\\\":\\\"http://cas/a?x=1&amp;y=2\\\"}\"}")
			.andExpect(jsonPath("$.success").value(true));
		client(code).andExpect(jsonPath("$.data.cas_url").value("http://cas/a?x=1&y=2"));
		assertEquals("{\"cas_url\":\"http://cas/a?x=1&y=2\"}", bladeRedis.get("third-part::config_code:" + code));

		String id = idOf(code);
		// Submitting the same code with its id edits the row, and the next lookup returns the new
		// value, not the earlier one.
		submit("{\"id\":\"" + id + "\",\"configCode\":\"" + code + "\",\"configEnable\":\"1\",\"configContext\":\"{\\\"cas_url\\\":\\\"http://cas/b\\\"}\"}")
			.andExpect(jsonPath("$.success").value(true));
		client(code).andExpect(jsonPath("$.data.cas_url").value("http://cas/b"));

		// enable/0 disables the row: its cache entry is gone, and the lookup returns empty data,
		// as it does for an unknown code.
		mvc.perform(post("/confignew/enable/0").param("ids", id).header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.success").value(true));
		assertFalse(bladeRedis.exists("third-part::config_code:" + code));
		client(code).andExpect(jsonPath("$.data").isEmpty());
		client("no-such-code").andExpect(jsonPath("$.data").isEmpty());
	}

	@Test
	void submitTakesNameFromDictionaryAndRefusesDuplicateCode() throws Exception {
		// Deletes any earlier weixiao row so that the first submit is a create.
		jdbcTemplate.update("delete from THIRDPART_CONFIG_NEW where CONFIG_CODE = ?", "weixiao");
		// The configName the caller typed is replaced by the dictionary's name for this code.
		submit("{\"configCode\":\"weixiao\",\"configName\":\"typed\",\"configEnable\":\"0\",\"configContext\":\"{}\"}")
			.andExpect(jsonPath("$.success").value(true));
		mvc.perform(get("/confignew/detail").param("configCode", "weixiao").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data.configName").value("微校"));
		// A second submit with the same code and no id counts as a duplicate and is refused.
		submit("{\"configCode\":\"weixiao\",\"configEnable\":\"0\",\"configContext\":\"{}\"}")
			.andExpect(jsonPath("$.success").value(false))
			.andExpect(jsonPath("$.msg").value("编码重复，保存/更新失败！"));
	}

	@Test
	void crudRoutesKeepRowsAndServeEditsNotRemovedRows() throws Exception {
		String code = "crud" + UUID.randomUUID().toString().substring(0, 8);
		mvc.perform(post("/confignew/save").header(AUTH_HEADER, adminToken()).contentType(MediaType.APPLICATION_JSON)
				.content("{\"configCode\":\"" + code + "\",\"configEnable\":\"1\",\"configContext\":\"{\\\"v\\\":\\\"1\\\"}\"}"))
			.andExpect(jsonPath("$.success").value(true));
		client(code).andExpect(jsonPath("$.data.v").value("1"));
		String id = idOf(code);
		// An update carrying only id, remark and configContext still leaves the row enabled and
		// under its code, as the lookup and list show.
		mvc.perform(post("/confignew/update").header(AUTH_HEADER, adminToken()).contentType(MediaType.APPLICATION_JSON)
				.content("{\"id\":\"" + id + "\",\"remark\":\"edited\",\"configContext\":\"{\\\"v\\\":\\\"2\\\"}\"}"))
			.andExpect(jsonPath("$.success").value(true));
		client(code).andExpect(jsonPath("$.data.v").value("2"));
		mvc.perform(get("/confignew/list").param("configCode", code).header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data.records[0].remark").value("edited"));
		// page matches queryKey against the code, and enable flag '1' appears by its dictionary
		// name.
		mvc.perform(get("/confignew/page").param("queryKey", code).header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data.records[0].configEnableName").value("是"))
			.andExpect(jsonPath("$.data.total").value(1));
		mvc.perform(post("/confignew/remove").param("ids", id).header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.success").value(true));
		mvc.perform(get("/confignew/list").param("configCode", code).header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data.total").value(0));
		// After remove, the list no longer counts the row and the lookup returns empty data.
		client(code).andExpect(jsonPath("$.data").isEmpty());
	}

	@Test
	void adminRoutesNeedToken() throws Exception {
		// Without a token the answer is a JSON body with code 401 and success false, checked in
		// the body rather than the HTTP status.
		mvc.perform(get("/confignew/list")).andExpect(jsonPath("$.code").value(401)).andExpect(jsonPath("$.success").value(false));
	}
}
