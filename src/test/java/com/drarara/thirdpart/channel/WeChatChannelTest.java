/*
 * Tests the WeChat template message (wxgzh) and WeCom app message (qywx) channels through the
 * dispatch API and the records admin. Before each test, channels() empties the tables and the
 * stub, stores both channel configs, saves the official account and the WeCom app, and binds fan
 * oFan0001 to account 2024001. So 2024001 is a bound fan and T1001 is not. Each test then reads
 * what the stub recorded for one API and checks send_status per row.
 */
package com.drarara.thirdpart.channel;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * WeChat template and WeCom app message channels, pushed to the WeChat stand-in.
 */
class WeChatChannelTest extends ChannelTestBase {

	/**
	 * One app id links the wxgzh config, the saved official account and the fan binding; all three
	 * must match for a template message to go out.
	 */
	static final String APP_ID = "wx1234567890abcdef";

	/**
	 * Returns the stub's record for one API name (mp.template or cp.message) as raw text.
	 */
	private static String sent(String api) throws Exception {
		return call("GET", "https://api.weixin.qq.com/stub/messages?api=" + api);
	}

	@BeforeEach
	void channels() throws Exception {
		// Clears message rows, fan bindings, accounts and WeCom configs, so the setup below starts
		// from nothing.
		for (String table : new String[]{"thirdpart_message_config", "thirdpart_message_reception", "thirdpart_message_gzh",
			"thirdpart_message_qywx", "thirdpart_wx_user", "thirdpart_wx_account", "thirdpart_cp_config"}) {
			jdbcTemplate.update("delete from " + table);
		}
		redisTemplate.delete(redisTemplate.keys("third-part::config_message_*"));
		call("DELETE", "https://api.weixin.qq.com/stub/messages");
		// Template config: title_key and content_key give the template fields that take the title
		// and the content.
		messageConfig("wxgzh", "{\"app_id\":\"" + APP_ID + "\",\"template_id\":\"tplNotice0001\",\"title_key\":\"first\",\"content_key\":\"keyword1\"}");
		messageConfig("qywx", "{\"agentId\":\"1000002\"}");
		// Saves the official account and the WeCom app under the ids used by the two channel
		// configs; the responses are not checked.
		mvc.perform(post("/mp/wxaccount/save").header(AUTH_HEADER, adminToken()).contentType(MediaType.APPLICATION_JSON)
			.content("{\"appId\":\"" + APP_ID + "\",\"secret\":\"mpsecret0123456789abcdef01234567\",\"url\":\"https://portal.school.test\"}"));
		mvc.perform(post("/cpconfig/save").header(AUTH_HEADER, adminToken()).contentType(MediaType.APPLICATION_JSON)
			.content("{\"corpId\":\"ww1234567890abcdef\",\"agentId\":1000002,\"secret\":\"cpsecret0123456789abcdef\",\"enabled\":1}"));
		// Binds only 2024001 as fan oFan0001, which is what splits the wxgzh outcomes below.
		mvc.perform(post("/client/bind").param("openId", "oFan0001").param("account", "2024001").param("password", "student123")
			.param("appId", APP_ID).param("tenantId", "000000").param("service", ""));
	}

	@Test
	void dispatchPushesTemplateMessagesToBoundFansAndWeComMessages() throws Exception {
		// One record with two recipients and two channels, so each channel table gets a row for
		// each person.
		mvc.perform(post("/v1/api/message/sendMessageMany").header(AUTH_HEADER, adminToken()).contentType(MediaType.APPLICATION_JSON)
				.content("[{\"name\":\"教务\",\"title\":\"考试通知\",\"content\":\"明天考试\",\"personNo\":\"2024001,T1001\",\"sendType\":\"wxgzh,qywx\"}]"))
			.andExpect(jsonPath("$.success").value(true));
		// sendMessage then sends the stored rows of both channels.
		mvc.perform(get("/v1/api/message/sendMessage").header(AUTH_HEADER, adminToken())).andExpect(jsonPath("$.success").value(true));

		// the bound student got the template message; the unbound teacher's row has no openId and fails
		assertTrue(sent("mp.template").contains("oFan0001") && sent("mp.template").contains("明天考试"), sent("mp.template"));
		assertEquals("1", jdbcTemplate.queryForObject("select send_status from thirdpart_message_gzh where person_no = '2024001'", String.class));
		assertEquals("2", jdbcTemplate.queryForObject("select send_status from thirdpart_message_gzh where person_no = 'T1001'", String.class));
		// WeCom users by account
		String cp = sent("cp.message");
		assertTrue(cp.contains("2024001") && cp.contains("T1001") && cp.contains("明天考试"), cp);
		// Both qywx rows are sent, the unbound teacher included, because WeCom messages are
		// addressed by account.
		assertEquals(Integer.valueOf(2), jdbcTemplate.queryForObject("select count(*) from thirdpart_message_qywx where send_status = '1'", Integer.class));

		// records admin
		mvc.perform(get("/message/gzh/list").param("personNo", "2024001").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data.records[0].openId").value("oFan0001"));
		// The records page search by content finds both qywx rows.
		mvc.perform(get("/message/qywx/page").param("queryKey", "考试").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data.total").value(2));
	}

	@Test
	void weComRefusalMarksTheRowFailed() throws Exception {
		// Saves an unsent qywx row for an unknown person, so the WeCom refusal can be checked.
		mvc.perform(post("/message/qywx/save").header(AUTH_HEADER, adminToken()).contentType(MediaType.APPLICATION_JSON)
				.content("{\"title\":\"t\",\"content\":\"c\",\"personNo\":\"NOBODY\",\"sendStatus\":\"0\"}"))
			.andExpect(jsonPath("$.success").value(true));
		// No response check; the outcome is read from the table: status 2.
		mvc.perform(get("/message/qywx/sendMessageAll").header(AUTH_HEADER, adminToken()));
		assertEquals("2", jdbcTemplate.queryForObject("select send_status from thirdpart_message_qywx where person_no = 'NOBODY'", String.class));
	}
}
