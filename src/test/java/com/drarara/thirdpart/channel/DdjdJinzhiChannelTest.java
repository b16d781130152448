/*
 * Tests the ddjd and jinzhi outgoing message channels against HTTPS gateways whose received
 * messages are listed and cleared through /stub/messages. Each channel has admin routes, exercised
 * on rows written by save, and a push test. ddjd rows come from the normal dispatch and are sent
 * only to persons with a WeChat binding made through /client/bind. jinzhi rows are saved directly
 * and pushed singly or in batch. Before each test the config, reception, channel and WeChat-user
 * tables are emptied, cached config_message_* keys are deleted and both gateway logs are cleared,
 * so received shows only this test's pushes.
 */
package com.drarara.thirdpart.channel;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * DDJD campus app and Jinzhi message platform channels, pushed to the gateway
 * stand-in (stubs/MessageGatewayServer.java, hosts ddjd.school.test and jinzhi.school.test).
 */
class DdjdJinzhiChannelTest extends ChannelTestBase {

	/**
	 * The same WeChat app id appears in the ddjd config as wxapp_id and in the binding; the remark
	 * for a person without a binding names it.
	 */
	static final String WX_APP = "wx1234567890abcdef";
	/**
	 * Config JSON stored by messageConfig; push_url targets the ddjd gateway host, whose log
	 * received reads.
	 */
	static final String DDJD = "{\"appId\":\"ddjd_thirdpart_01\",\"appKey\":\"DdjdAppKey0123456789abcdef012345\",\"serviceCode\":\"SVC_THIRDPART\","
		+ "\"templateId\":\"TPL_NOTICE_001\",\"push_url\":\"https://ddjd.school.test/openapi/message/push\",\"noncestr\":\"thirdpartNonce01\","
		+ "\"msg_url\":\"https://ddjd.school.test/h5/message?openid=\",\"wxapp_id\":\"" + WX_APP + "\"}";
	static final String JINZHI = "{\"msgUrl\":\"https://jinzhi.school.test/msgcenter/api/message/send\",\"schoolCode\":\"10001\","
		+ "\"appId\":\"jz_thirdpart_01\",\"accessToken\":\"JzAccessToken0123456789abcdef0123\"}";

	/**
	 * Returns the gateway's log as raw text; the assertions only search it for substrings.
	 */
	private static String received(String gateway) throws Exception {
		return call("GET", "https://" + gateway + ".school.test/stub/messages?gateway=" + gateway);
	}

	/**
	 * Writes one channel row with sendStatus 0 through an admin save route; the route decides
	 * which table gets the row.
	 */
	private void save(String route, String personNo) throws Exception {
		mvc.perform(post(route).header(AUTH_HEADER, adminToken()).contentType(MediaType.APPLICATION_JSON)
				.content("{\"source\":\"教务\",\"title\":\"放假通知\",\"content\":\"下周放假\",\"url\":\"https://portal.school.test/notice\","
					+ "\"mobileUrl\":\"https://app.school.test/notice\",\"personNo\":\"" + personNo + "\",\"sendStatus\":\"0\"}"))
			.andExpect(jsonPath("$.success").value(true));
	}

	@BeforeEach
	void clean() throws Exception {
		for (String table : new String[]{"thirdpart_message_config", "thirdpart_message_reception", "thirdpart_message_ddjd",
			"thirdpart_message_jinzhimsg", "thirdpart_wx_user"}) {
			jdbcTemplate.update("delete from " + table);
		}
		redisTemplate.delete(redisTemplate.keys("third-part::config_message_*"));
		call("DELETE", "https://ddjd.school.test/stub/messages?gateway=ddjd");
		call("DELETE", "https://jinzhi.school.test/stub/messages?gateway=jinzhi");
	}

	@Test
	void ddjdRecordsAdmin() throws Exception {
		save("/message/ddjd/save", "2024001");
		// id is cast to char in SQL so it comes back as text, ready to pass as a request
		// parameter.
		String id = column("cast(id as char)", "thirdpart_message_ddjd", "2024001");
		mvc.perform(get("/message/ddjd/detail").param("id", id).header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data.title").value("放假通知"));
		mvc.perform(get("/message/ddjd/list").param("personNo", "2024001").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data.total").value(1));
		mvc.perform(get("/message/ddjd/page").param("queryKey", "放假").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data.records[0].personNo").value("2024001"));
		// The body sends only id and title; the title column read back below must hold the new
		// value.
		mvc.perform(post("/message/ddjd/update").header(AUTH_HEADER, adminToken()).contentType(MediaType.APPLICATION_JSON)
			.content("{\"id\":\"" + id + "\",\"title\":\"调课通知\"}")).andExpect(jsonPath("$.success").value(true));
		assertEquals("调课通知", column("title", "thirdpart_message_ddjd", "2024001"));
		mvc.perform(post("/message/ddjd/remove").param("ids", id).header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.success").value(true));
		mvc.perform(get("/message/ddjd/page").header(AUTH_HEADER, adminToken())).andExpect(jsonPath("$.data.total").value(0));
	}

	@Test
	void ddjdPushReachesTheBoundStudentOnly() throws Exception {
		messageConfig("ddjd", DDJD);
		// Binds open id oFan0001 to account 2024001 under WX_APP; the response is not checked,
		// only the push that depends on it.
		mvc.perform(post("/client/bind").param("openId", "oFan0001").param("account", "2024001").param("password", "student123")
			.param("appId", WX_APP).param("tenantId", "000000").param("service", ""));
		// personNo lists two accounts separated by a comma; each gets its own ddjd row, since the
		// column reads below expect exactly one row per person.
		dispatch("ddjd", "2024001,T1001");
		String ddjd = received("ddjd");
		assertTrue(ddjd.contains("oFan0001") && ddjd.contains("明天考试") && ddjd.contains("TPL_NOTICE_001"), ddjd);
		assertFalse(ddjd.contains("T1001"), ddjd);
		// send_status 1 marks a sent row and 2 a failed one, the values both push tests check.
		assertEquals("1", column("send_status", "thirdpart_message_ddjd", "2024001"));
		assertEquals("oFan0001", column("open_id", "thirdpart_message_ddjd", "2024001"));
		// the teacher has no WeChat binding: the dispatch notes it, the push marks the row failed
		assertEquals("2", column("send_status", "thirdpart_message_ddjd", "T1001"));
		assertTrue(column("remark", "thirdpart_message_ddjd", "T1001").contains(WX_APP));
		String id = column("cast(id as char)", "thirdpart_message_ddjd", "2024001");
		// A row that has already been sent cannot be pushed again through the single-send route.
		mvc.perform(post("/message/ddjd/sendMessage").param("id", id).header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.success").value(false));
	}

	@Test
	void jinzhiRecordsAdmin() throws Exception {
		save("/messagejinzhimsg/save", "2024001");
		String id = column("cast(id as char)", "thirdpart_message_jinzhimsg", "2024001");
		mvc.perform(get("/messagejinzhimsg/detail").param("id", id).header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data.mobileUrl").value("https://app.school.test/notice"));
		mvc.perform(get("/messagejinzhimsg/list").param("personNo", "2024001").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data.total").value(1));
		// personNo 2024 still finds the row of 2024001, so the page filter matches part of the
		// number.
		mvc.perform(get("/messagejinzhimsg/page").param("queryKey", "放假").param("personNo", "2024").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data.records[0].title").value("放假通知"));
		mvc.perform(post("/messagejinzhimsg/submit").header(AUTH_HEADER, adminToken()).contentType(MediaType.APPLICATION_JSON)
			.content("{\"id\":\"" + id + "\",\"content\":\"下周一放假\"}")).andExpect(jsonPath("$.success").value(true));
		assertEquals("下周一放假", column("content", "thirdpart_message_jinzhimsg", "2024001"));
		// The answer reports one row deleted and none failed, and the page below is then empty.
		mvc.perform(post("/messagejinzhimsg/remove").param("ids", id).header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.msg").value("操作成功，删除1条，失败0条 (系统消息记录表数据已被使用，不可删除)"));
		mvc.perform(get("/messagejinzhimsg/page").header(AUTH_HEADER, adminToken())).andExpect(jsonPath("$.data.total").value(0));
	}

	@Test
	void jinzhiPushIsSignedAndARefusalFailsTheRow() throws Exception {
		// Only the jinzhi config is stored, and its msgUrl points at the jinzhi gateway host.
		messageConfig("jinzhi", JINZHI);
		// the dispatch has no jinzhi handler, so the rows come from the admin save route
		save("/messagejinzhimsg/save", "2024001");
		save("/messagejinzhimsg/save", "NOBODY");
		String id = column("cast(id as char)", "thirdpart_message_jinzhimsg", "2024001");
		mvc.perform(post("/messagejinzhimsg/sendMessage").param("id", id).header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.success").value(true));
		String jinzhi = received("jinzhi");
		assertTrue(jinzhi.contains("2024001") && jinzhi.contains("下周放假") && jinzhi.contains("https://portal.school.test/notice"), jinzhi);
		assertEquals("1", column("send_status", "thirdpart_message_jinzhimsg", "2024001"));
		// A second push of a sent row is refused with a message instead of being sent again.
		mvc.perform(post("/messagejinzhimsg/sendMessage").param("id", id).header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.msg").value("消息已经推送成功，不能重复推送"));
		// the platform does not know NOBODY: refused, the row is marked failed
		String nobody = column("cast(id as char)", "thirdpart_message_jinzhimsg", "NOBODY");
		// The batch holds NOBODY and the already-sent row; data 0 means neither counted as sent,
		// because the platform refuses NOBODY and the other row was already sent.
		mvc.perform(post("/messagejinzhimsg/sendMessageBatch").param("ids", nobody + "," + id).header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data").value(0));
		assertEquals("2", column("send_status", "thirdpart_message_jinzhimsg", "NOBODY"));
		// The refused push leaves no NOBODY entry in the gateway log, while the row itself is
		// marked failed.
		assertFalse(received("jinzhi").contains("NOBODY"));
	}
}
