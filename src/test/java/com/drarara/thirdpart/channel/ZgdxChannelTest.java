/*
 * Tests the zgdx channel's records admin and its push routes, with no external endpoint involved.
 * Each test empties thirdpart_message_zgdx itself before it starts, because this class has no
 * per-test setup. recordsAdmin goes through save, page, remove and list. pushKeepsRowsStored
 * inserts rows straight into SQL and checks that no push changes them.
 */
package com.drarara.thirdpart.channel;

import com.jayway.jsonpath.JsonPath;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * China Telecom records admin and push; the dispatch's rows are covered by MessageCenterTest.
 */
class ZgdxChannelTest extends ChannelTestBase {

	@Test
	void recordsAdmin() throws Exception {
		jdbcTemplate.update("delete from thirdpart_message_zgdx");
		// Saves one unsent row through the admin route.
		mvc.perform(post("/message/zgdx/save").header(AUTH_HEADER, adminToken()).contentType(MediaType.APPLICATION_JSON)
				.content("{\"source\":\"教务\",\"title\":\"停电通知\",\"content\":\"周六停电\",\"personNo\":\"2024001\",\"sendStatus\":\"0\"}"))
			.andExpect(jsonPath("$.success").value(true));
		// The page search by title must find the row with status name for 0, and its id is taken
		// from the same response.
		String id = JsonPath.read(mvc.perform(get("/message/zgdx/page").param("queryKey", "停电").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data.total").value(1))
			.andExpect(jsonPath("$.data.records[0].sendStatusName").value("未发送"))
			.andReturn().getResponse().getContentAsString(), "$.data.records[0].id");
		// After removal the list total is 0.
		mvc.perform(post("/message/zgdx/remove").param("ids", id).header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.success").value(true));
		mvc.perform(get("/message/zgdx/list").header(AUTH_HEADER, adminToken())).andExpect(jsonPath("$.data.total").value(0));
	}

	/** the channel only stores rows for the telecom platform, so a push sends nothing and a sent row is refused. */
	@Test
	void pushKeepsRowsStored() throws Exception {
		jdbcTemplate.update("delete from thirdpart_message_zgdx");
		// Two rows for the same person: id 1 unsent (status 0) and id 2 already marked sent
		// (status 1).
		jdbcTemplate.update("insert into thirdpart_message_zgdx (id, title, person_no, send_status, is_deleted) values (1, 't', '2024001', '0', 0), (2, 't', '2024001', '1', 0)");
		// A row with status 1 is refused with the already-pushed message.
		mvc.perform(post("/message/zgdx/sendMessage").param("id", "2").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.msg").value("消息已经推送成功，不能重复推送"));
		// The unsent row answers the push-failed message instead of being sent.
		mvc.perform(post("/message/zgdx/sendMessage").param("id", "1").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.msg").value("消息推送失败"));
		// sendMessageAll sends nothing, and row 1 keeps status 0.
		mvc.perform(get("/message/zgdx/sendMessageAll").header(AUTH_HEADER, adminToken())).andExpect(jsonPath("$.data").value(0));
		assertEquals("0", jdbcTemplate.queryForObject("select send_status from thirdpart_message_zgdx where id = 1", String.class));
	}
}
