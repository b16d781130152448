package com.drarara.thirdpart.channel;

import com.drarara.ThirdpartTestBase;
import com.jayway.jsonpath.JsonPath;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * China Telecom records admin (Z1); the dispatch's rows are covered by MessageCenterTest.
 */
class ZgdxChannelTest extends ThirdpartTestBase {

	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Test
	void recordsAdmin() throws Exception {
		jdbcTemplate.update("delete from thirdpart_message_zgdx");
		mvc.perform(post("/message/zgdx/save").header(AUTH_HEADER, adminToken()).contentType(MediaType.APPLICATION_JSON)
				.content("{\"source\":\"教务\",\"title\":\"停电通知\",\"content\":\"周六停电\",\"personNo\":\"2024001\",\"sendStatus\":\"0\"}"))
			.andExpect(jsonPath("$.success").value(true));
		String id = JsonPath.read(mvc.perform(get("/message/zgdx/page").param("queryKey", "停电").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data.total").value(1))
			.andExpect(jsonPath("$.data.records[0].sendStatusName").value("未发送"))
			.andReturn().getResponse().getContentAsString(), "$.data.records[0].id");
		mvc.perform(post("/message/zgdx/remove").param("ids", id).header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.success").value(true));
		mvc.perform(get("/message/zgdx/list").header(AUTH_HEADER, adminToken())).andExpect(jsonPath("$.data.total").value(0));
	}
}
