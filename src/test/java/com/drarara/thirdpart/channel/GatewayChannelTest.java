/*
 * End-to-end tests for the channels that deliver through external message gateways: the wmxy JPush
 * and direct-send routes, DingTalk work notices, WeiXiao notices and the platform_v6 portal
 * message center. Each test stores a channel config JSON, dispatches a message to one or more
 * person numbers, then reads back what the stub endpoint recorded through received(). It then
 * checks the channel table's send_status and the admin listing routes. clean() runs before every
 * test and empties the tables, cached configs, cached tokens and the stub's recorded messages, so
 * no test sees rows or pushes left by another.
 */
package com.drarara.thirdpart.channel;

import com.jayway.jsonpath.JsonPath;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import java.net.URLEncoder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * Channels pushed to the gateway stand-in (stubs/MessageGatewayServer.java): Perfect Campus JPush,
 * DingTalk work notices, WeiXiao notices, portal message center.
 */
class GatewayChannelTest extends ChannelTestBase {

	/**
	 * Config for the wmxy channel; perfectCampusDirectSendsAfterLogin reuses everything after its
	 * opening brace to merge these keys into a larger JSON object.
	 */
	static final String WMXY = "{\"app_name\":\"thirdpart_vcard\",\"aes_key\":\"wmvuNxdnuFyqRhp7\",\"message_icon\":\"https://open.17wanxiao.com/icon/thirdpart.png\",\"api_jpush_url\":\"https://jpush.17wanxiao.test/api/jpush\"}";
	static final String DING = "{\"agent_id\":\"2801000001\",\"app_key\":\"dingthirdpart0appkey01\",\"app_secret\":\"DtSecret0123456789abcdefABCDEF0123456789abcdefGHIJ\"}";
	static final String WEIXIAO = "{\"app_key\":\"wxk0thirdpart00001\",\"app_secret\":\"WeiXiaoSecret0123456789abcdef01\",\"grant_type\":\"client_credentials\",\"scope\":\"base\",\"ocode\":\"1000001\"}";
	static final String PLATFORM = "{\"poa_server_url\":\"https://poa.school.test\",\"poa_client_id\":\"poa-thirdpart-msg\",\"poa_client_secret\":\"PoaMsgSecret0123456789abcdef\",\"message_app_id\":\"app-thirdpart-001\",\"scope\":\"messagecenter:v1:sendMessage\",\"message_type_code\":\"MT_THIRDPART_NOTICE\",\"param_variable\":\"content\",\"send_types\":\"WEBSITE,SUPERAPP\"}";

	/**
	 * Returns, as raw text, what the stub recorded for one gateway name (jpush, wanxiao, dingtalk,
	 * weixiao or poa); callers search it with contains rather than parsing it.
	 */
	private static String received(String gateway) throws Exception {
		return call("GET", "https://poa.school.test/stub/messages?gateway=" + gateway);
	}

	@BeforeEach
	void clean() throws Exception {
		// Every channel table the tests read is emptied, so send_status lookups and page totals
		// count only rows made by the current test.
		for (String table : new String[]{"thirdpart_message_config", "thirdpart_message_reception", "thirdpart_message_wmxy",
			"thirdpart_message_ding_talk", "thirdpart_message_wei_xiao", "thirdpart_message_platform", "thirdpart_ding_talk_user"}) {
			jdbcTemplate.update("delete from " + table);
		}
		// Cached message configs are dropped so each messageConfig call takes effect instead of a
		// config cached by an earlier test.
		redisTemplate.delete(redisTemplate.keys("third-part::config_message_*"));
		// the portal and DingTalk tokens are cached by the service; a restarted stand-in does not know them
		redisTemplate.delete(redisTemplate.keys("poa:*"));
		redisTemplate.delete(redisTemplate.keys("dingding:*"));
		// Clears the stub's recorded pushes so the contains checks below match only this test's
		// messages.
		call("DELETE", "https://poa.school.test/stub/messages");
	}

	@Test
	void perfectCampusPushGoesThroughJpushWithAesPayload() throws Exception {
		messageConfig("wmxy", WMXY);
		// Two comma-separated recipients: 2024001 ends with send_status 1 and the unknown NOBODY
		// with 2, as the next assertions show.
		dispatch("wmxy", "2024001,NOBODY");
		String jpush = received("jpush");
		// The JPush record must carry both the recipient's person number and the dispatched
		// content; the record is passed as the failure message to show what arrived.
		assertTrue(jpush.contains("2024001") && jpush.contains("明天考试"), jpush);
		assertEquals("1", column("send_status", "thirdpart_message_wmxy", "2024001"));
		assertEquals("2", column("send_status", "thirdpart_message_wmxy", "NOBODY"));
		// The admin list, filtered by personNo, must report the same status the table holds for
		// that row.
		mvc.perform(get("/message/wmxy/list").param("personNo", "2024001").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data.records[0].sendStatus").value("1"));
	}

	@Test
	void perfectCampusDirectSendsAfterLogin() throws Exception {
		// Builds one JSON object from the login keys plus WMXY minus its leading brace, so the
		// thirdpart config holds both login and push settings.
		thirdpartConfig("wmxy", "{\"client_id\":\"wmxy_thirdpart_01\",\"client_secret\":\"wmxyClientSecret0123456789abcdef\","
			+ "\"redirect_url\":\"https://portal.school.test/wmxy\",\"repair_app_url\":\"https://app.school.test/repair?token=\"," + WMXY.substring(1));
		// Asks the stub for an authorization code for account T1001; the redirect_uri is encoded
		// and must equal the configured redirect_url.
		String code = JsonPath.read(call("GET", "https://open.17wanxiao.com/stub/wanxiao/code?client_id=wmxy_thirdpart_01&account=T1001&redirect_uri="
			+ URLEncoder.encode("https://portal.school.test/wmxy", "UTF-8")), "$.code");
		// The redirect route trades the code for a login and redirects to repair_app_url with a
		// token appended; "ey" is how a Base64URL-encoded JSON header, and so a JWT, begins.
		String to = mvc.perform(get("/v1/openApi/wmxy/redirect").param("code", code)).andReturn().getResponse().getRedirectedUrl();
		assertTrue(to.startsWith("https://app.school.test/repair?token=ey"), to);
		// After the login, sendMessage for the same account must reach the wanxiao gateway with
		// the given content.
		mvc.perform(post("/v1/openApi/wmxy/sendMessage").param("account", "T1001").param("content", "报修已受理")
				.param("openUrl", "https://app.school.test/repair").param("Message_Icon", "https://open.17wanxiao.com/icon/thirdpart.png"))
			.andExpect(jsonPath("$.success").value(true));
		assertTrue(received("wanxiao").contains("报修已受理"));
		// The JPush route is called directly, without a dispatch; its content must show up in the
		// jpush record.
		mvc.perform(get("/v1/openApi/wmxy/sendMessageByJpush").param("title", "t").param("content", "直推").param("account", "T1001"))
			.andExpect(jsonPath("$.success").value(true));
		assertTrue(received("jpush").contains("直推"));
	}

	@Test
	void dingTalkWorkNoticeIsSentAndItsStatusFollowed() throws Exception {
		messageConfig("ding_ding", DING);
		// Maps DingTalk user 2024001 under the same agent id as DING, so the dispatch can address
		// that person.
		mvc.perform(post("/dingtalkuser/save").header(AUTH_HEADER, adminToken()).contentType(MediaType.APPLICATION_JSON)
			.content("{\"agentId\":\"2801000001\",\"dingTalkUserId\":\"2024001\",\"account\":\"2024001\"}"));
		dispatch("ding_ding", "2024001");
		assertTrue(received("dingtalk").contains("明天考试"), received("dingtalk"));
		// Right after the dispatch the row holds status 3 and a task_id; the status is only moved
		// on by the later update call.
		assertEquals("3", column("send_status", "thirdpart_message_ding_talk", "2024001"));
		String taskId = jdbcTemplate.queryForObject("select task_id from thirdpart_message_ding_talk where person_no = '2024001'", String.class);
		assertNotNull(taskId);
		// The id is cast to text so it can be passed as a request parameter.
		String id = jdbcTemplate.queryForObject("select cast(id as char) from thirdpart_message_ding_talk where person_no = '2024001'", String.class);
		// The per-row status query answers 2 for this task while the stored status is still 3.
		mvc.perform(get("/message/dingtalk/querySendMessageStatus").param("id", id).header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data").value("2"));
		mvc.perform(get("/message/dingtalk/querySendMessageResult").param("id", id).header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.success").value(true));
		// No response check: its effect is asserted on the next line, where the stored status has
		// become 1.
		mvc.perform(get("/message/dingtalk/updateSendMessageStatus").header(AUTH_HEADER, adminToken()));
		assertEquals("1", column("send_status", "thirdpart_message_ding_talk", "2024001"));
		// The page search matches the content by queryKey and finds the one dispatched row.
		mvc.perform(get("/message/dingtalk/page").param("queryKey", "考试").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data.total").value(1));
	}

	@Test
	void weiXiaoNoticeReachesTheCard() throws Exception {
		messageConfig("weixiao", WEIXIAO);
		dispatch("weixiao", "T1001");
		// received is called three times, and each call fetches the record from the stub again.
		assertTrue(received("weixiao").contains("T1001") && received("weixiao").contains("明天考试"), received("weixiao"));
		assertEquals("1", column("send_status", "thirdpart_message_wei_xiao", "T1001"));
		mvc.perform(get("/message/weixiao/list").param("personNo", "T1001").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data.total").value(1));
	}

	@Test
	void portalMessageCenterGetsMobileAndPcLinks() throws Exception {
		messageConfig("platform_v6", PLATFORM);
		dispatch("platform_v6", "2024001");
		String poa = received("poa");
		// Besides recipient and content, the portal payload must hold a toUrl field.
		assertTrue(poa.contains("2024001") && poa.contains("明天考试") && poa.contains("toUrl"), poa);
		assertEquals("1", column("send_status", "thirdpart_message_platform", "2024001"));
		mvc.perform(get("/message/platform/list").param("personNo", "2024001").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data.records[0].sendStatus").value("1"));
	}
}
