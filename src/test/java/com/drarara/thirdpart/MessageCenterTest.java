/*
 * Drives the message center through MockMvc with admin, teacher and student tokens. Channel
 * configs are saved, enabled and removed, and messages are taken in by the intake routes. A GET on
 * sendMessage then dispatches pending receptions into per-channel tables such as
 * thirdpart_message_system and thirdpart_message_zgdx. Users read and remove their own inbox rows,
 * and signed links are redeemed or refused. Before each test the four message tables are emptied,
 * the cached config_message_* keys are deleted and only the sys channel is saved as enabled, so
 * every test starts from one known channel. Results are read from JSON responses and directly with
 * JdbcTemplate.
 */
package com.drarara.thirdpart;

import com.drarara.ThirdpartTestBase;
import com.drarara.thirdpart.utils.MessageUrlRsaUtil;
import com.jayway.jsonpath.JsonPath;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * Message center: configs, enabled list, intake, dispatch to the system inbox,
 * reception admin and manual dispatch, signed links, inbox, system-message admin.
 */
class MessageCenterTest extends ThirdpartTestBase {

	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Autowired
	private RedisTemplate<String, Object> redisTemplate;

	@BeforeEach
	void onlySystemChannelEnabled() throws Exception {
		// Rows go first, then the cached configs, then the new sys config, so no config cached by
		// a previous test outlives its deleted row.
		jdbcTemplate.update("delete from thirdpart_message_config");
		jdbcTemplate.update("delete from thirdpart_message_reception");
		jdbcTemplate.update("delete from thirdpart_message_system");
		jdbcTemplate.update("delete from thirdpart_message_zgdx");
		// keys collects every matching cache key, and delete removes the whole set in one call.
		redisTemplate.delete(redisTemplate.keys("third-part::config_message_*"));
		// configContext is itself a JSON string, so its braces sit inside an escaped string of the
		// outer body.
		mvc.perform(post("/message/config/submit").header(AUTH_HEADER, adminToken()).contentType(MediaType.APPLICATION_JSON)
				.content("{\"code\":\"sys\",\"enabled\":\"1\",\"configContext\":\"{}\"}"))
			.andExpect(jsonPath("$.success").value(true));
	}

	/**
	 * Resolves a channel code to its config id through the detail route, because enable and remove
	 * take ids rather than codes.
	 */
	private String configId(String code) throws Exception {
		return JsonPath.read(mvc.perform(get("/message/config/detail").param("code", code).header(AUTH_HEADER, adminToken()))
			.andReturn().getResponse().getContentAsString(), "$.data.id");
	}

	@Test
	void configCodesAreUniqueAndEnableChangesTheEnabledList() throws Exception {
		// The name is filled in by the server for code sys; the submit sent only code, enabled and
		// configContext.
		mvc.perform(get("/message/config/detail").param("code", "sys").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data.name").value("系统消息"));
		// A second submit with an existing code and no id is refused with the duplicate-code
		// message instead of adding a row.
		mvc.perform(post("/message/config/submit").header(AUTH_HEADER, adminToken()).contentType(MediaType.APPLICATION_JSON)
				.content("{\"code\":\"sys\",\"enabled\":\"1\",\"configContext\":\"{}\"}"))
			.andExpect(jsonPath("$.msg").value("编码重复，保存/更新失败！"));
		// zgdx is saved with enabled 0, so the open-API enabled list must leave it out.
		mvc.perform(post("/message/config/submit").header(AUTH_HEADER, adminToken()).contentType(MediaType.APPLICATION_JSON)
				.content("{\"code\":\"zgdx\",\"enabled\":\"0\",\"configContext\":\"{}\"}"))
			.andExpect(jsonPath("$.success").value(true));
		mvc.perform(get("/v1/api/message/getMessageConfigList").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data[*].CODE").value(hasItem("sys")))
			.andExpect(jsonPath("$.data[*].CODE").value(not(hasItem("zgdx"))));

		// The enabled value comes from the path segment, 1 here, while ids carries the config id.
		mvc.perform(post("/message/config/enable/1").param("ids", configId("zgdx")).header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.success").value(true));
		mvc.perform(get("/message/config/getMessageConfigList").param("enabled", "1").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data[*].CODE").value(hasItem("zgdx")));
		// the dispatch reads the enabled set from Redis: enabling must reach it
		mvc.perform(post("/v1/api/message/sendMessageOne").header(AUTH_HEADER, adminToken()).contentType(MediaType.APPLICATION_JSON)
				.content("{\"name\":\"教务\",\"title\":\"t\",\"content\":\"c\",\"personNo\":\"2024001\",\"sendType\":\"zgdx\"}"))
			.andExpect(jsonPath("$.success").value(true));
		// The dispatch response is not checked; the row in thirdpart_message_zgdx is the proof
		// that the newly enabled channel was used.
		mvc.perform(get("/v1/api/message/sendMessage").header(AUTH_HEADER, adminToken()));
		assertEquals(Integer.valueOf(1), jdbcTemplate.queryForObject("select count(*) from thirdpart_message_zgdx where person_no = '2024001' and title = 't'", Integer.class));

		// removing the channel takes it out of the cached enabled set: a message with no sendType skips it
		mvc.perform(post("/message/config/remove").param("ids", configId("zgdx")).header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.success").value(true));
		// This message has no sendType. The two counts below check both sides: t2 must be absent
		// from zgdx and present once in the system table.
		mvc.perform(post("/v1/api/message/sendMessageOne").header(AUTH_HEADER, adminToken()).contentType(MediaType.APPLICATION_JSON)
				.content("{\"name\":\"教务\",\"title\":\"t2\",\"content\":\"c\",\"personNo\":\"2024001\"}"))
			.andExpect(jsonPath("$.success").value(true));
		mvc.perform(get("/v1/api/message/sendMessage").header(AUTH_HEADER, adminToken()));
		assertEquals(Integer.valueOf(0), jdbcTemplate.queryForObject("select count(*) from thirdpart_message_zgdx where title = 't2'", Integer.class));
		assertEquals(Integer.valueOf(1), jdbcTemplate.queryForObject("select count(*) from thirdpart_message_system where title = 't2'", Integer.class));
	}

	@Test
	void sentMessageReachesTheUsersInbox() throws Exception {
		// The random suffix keeps the title unique, so the inbox assertions match only this
		// message.
		String title = "通知" + UUID.randomUUID();
		// sendType is written in upper case as SYS, yet the message reaches the system inbox, so
		// the channel code matches without regard to case.
		mvc.perform(post("/v1/api/message/sendMessageOne").header(AUTH_HEADER, adminToken()).contentType(MediaType.APPLICATION_JSON)
				.content("{\"name\":\"教务\",\"title\":\"" + title + "\",\"content\":\"明天考试\",\"personNo\":\"2024001\",\"sendType\":\"SYS\","
					+ "\"addrKeyAPP\":\"notice\",\"addrKeyPC\":\"notice\"}"))
			.andExpect(jsonPath("$.success").value(true));
		mvc.perform(get("/v1/api/message/sendMessage").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.success").value(true));
		// the links: the APP_ADDR / PC_ADDR domain joined with the business dictionary's path
		mvc.perform(get("/message/reception/list").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data.records[0].mobileUrl").value("https://app.school.test/#/notice"))
			.andExpect(jsonPath("$.data.records[0].url").value("https://portal.school.test/notice"))
			.andExpect(jsonPath("$.data.records[0].isHandle").value("1"))
			.andExpect(jsonPath("$.data.records[0].processState").value("1"));

		// userToken logs in with account and password; the inbox routes take the user from this
		// token, not from a parameter.
		String student = userToken("2024001", "student123");
		// One unread message, the one sent above, since the tables were emptied before the test.
		mvc.perform(get("/v1/api/message/sys/unReadCount").header(AUTH_HEADER, student)).andExpect(jsonPath("$.data").value(1));
		String list = mvc.perform(get("/v1/api/message/sys/list").header(AUTH_HEADER, student))
			.andExpect(jsonPath("$.data.records[0].title").value(title))
			.andReturn().getResponse().getContentAsString();
		String id = JsonPath.read(list, "$.data.records[0].id");
		// The addition count also reports the single unread message at this point.
		mvc.perform(get("/v1/api/message/sys/addition/unReadCount").header(AUTH_HEADER, student)).andExpect(jsonPath("$.data").value(1));
		// status 1 marks the message read, which is why the unread count then drops to 0.
		mvc.perform(post("/v1/api/message/sys/read").param("id", id).param("status", "1").header(AUTH_HEADER, student))
			.andExpect(jsonPath("$.success").value(true));
		mvc.perform(get("/v1/api/message/sys/unReadCount").header(AUTH_HEADER, student)).andExpect(jsonPath("$.data").value(0));
		// another user neither sees nor removes it
		String teacher = userToken("T1001", "teacher123");
		mvc.perform(get("/v1/api/message/sys/list").header(AUTH_HEADER, teacher)).andExpect(jsonPath("$.data.total").value(0));
		// The teacher's removal of the student's id returns success false; the student's call on
		// the same id then succeeds, so the row survived the teacher's attempt.
		mvc.perform(post("/v1/api/message/sys/remove").param("ids", id).header(AUTH_HEADER, teacher)).andExpect(jsonPath("$.success").value(false));
		mvc.perform(post("/v1/api/message/sys/remove").param("ids", id).header(AUTH_HEADER, student)).andExpect(jsonPath("$.success").value(true));
		mvc.perform(get("/v1/api/message/sys/list").header(AUTH_HEADER, student)).andExpect(jsonPath("$.data.total").value(0));
	}

	@Test
	void classMessageFansOutToItsStudentsOnManualDispatch() throws Exception {
		// This intake route is called without an auth header and addresses a classId instead of a
		// personNo.
		mvc.perform(post("/client/send-message-One").contentType(MediaType.APPLICATION_JSON)
				.content("{\"name\":\"班级\",\"title\":\"班会\",\"content\":\"周五\",\"classId\":\"1600000000000000001\",\"sendType\":\"sys\"}"))
			.andExpect(jsonPath("$.success").value(true));
		// The tables were emptied before the test, so the only reception, records[0], is the class
		// message.
		String id = JsonPath.read(mvc.perform(get("/message/reception/list").header(AUTH_HEADER, adminToken()))
			.andReturn().getResponse().getContentAsString(), "$.data.records[0].id");
		// handleMessage dispatches one reception by id. The class fans out into one system row per
		// student, two rows here, one of them for 2024002.
		mvc.perform(post("/message/reception/handleMessage").param("id", id).header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.success").value(true));
		mvc.perform(get("/message/system/page").param("source", "班级").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data.total").value(2))
			.andExpect(jsonPath("$.data.records[*].personNo").value(hasItem("2024002")));
		// handled once only
		mvc.perform(post("/message/reception/handleMessage").param("id", id).header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.success").value(false));
	}

	@Test
	void systemMessageAdminNeedsApiScope() throws Exception {
		// Admin and teacher tokens pass, while the student token gets code 401 in the body, so
		// access depends on what the token carries, not on being logged in.
		mvc.perform(get("/message/system/list").header(AUTH_HEADER, adminToken())).andExpect(jsonPath("$.success").value(true));
		mvc.perform(get("/message/system/list").header(AUTH_HEADER, userToken("T1001", "teacher123"))).andExpect(jsonPath("$.success").value(true));
		mvc.perform(get("/message/system/list").header(AUTH_HEADER, userToken("2024001", "student123"))).andExpect(jsonPath("$.code").value(401));
	}

	/**
	 * Splits a link's query into a map of name to decoded value, cutting each pair at its first
	 * '='. Every pair must contain '='. A repeated name keeps its last value.
	 */
	private Map<String, String> query(String link) throws Exception {
		Map<String, String> params = new LinkedHashMap<>();
		// getRawQuery keeps percent escapes, so an encoded '&' or '=' inside a value does not
		// split it before URLDecoder runs.
		for (String pair : URI.create(link).getRawQuery().split("&")) {
			int at = pair.indexOf('=');
			params.put(pair.substring(0, at), URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8.name()));
		}
		return params;
	}

	@Test
	void signedLinkLogsInAndTamperedOrExpiredLinkIsRefused() throws Exception {
		// transcoding turns a target URL and an account into a toUrl link on the portal, carrying
		// the parameters url, n and s.
		String link = MessageUrlRsaUtil.transcoding("https://app.school.test/notice?id=7", "2024001");
		assertEquals(true, link.startsWith("https://portal.school.test/api/drarara-thirdpart/v1/openApi/message/toUrl?"));
		Map<String, String> p = query(link);
		// The three parameters are replayed unchanged. The redirect goes to the original target,
		// with auth added after its existing query.
		mvc.perform(get("/v1/openApi/message/toUrl").param("url", p.get("url")).param("n", p.get("n")).param("s", p.get("s")))
			.andExpect(header().string("Location", startsWith("https://app.school.test/notice?id=7&auth=")));
		// Changing one character of url while keeping n and s makes the link fail its check, and
		// the answer is the tampered-link text instead of a redirect.
		mvc.perform(get("/v1/openApi/message/toUrl").param("url", p.get("url").replace("7", "8")).param("n", p.get("n")).param("s", p.get("s")))
			.andExpect(content().string("此链接无效，参数已被篡改"));
		// the PC link lands on the decoded address, its query kept, with a one-time key for the account
		Map<String, String> pc = query(MessageUrlRsaUtil.transcodingPc("https://app.school.test/notice?id=7", "2024001"));
		String landing = mvc.perform(get("/v1/openApi/message/toUrlPc").param("url", pc.get("url")).param("n", pc.get("n")).param("s", pc.get("s")))
			.andReturn().getResponse().getRedirectedUrl();
		// landing is passed as the failure message, so a mismatch shows the actual redirect URL.
		assertTrue(landing.startsWith("https://app.school.test/notice?id=7&key=sso"), landing);
		// The key parameter of the redirect names a Redis entry whose value is the account
		// 2024001.
		assertEquals("2024001", redisTemplate.opsForValue().get(queryParam(landing, "key")));
		// the tutor link to an address without a query
		Map<String, String> tutor = query(MessageUrlRsaUtil.transcoding("https://app.school.test/notice", "2024001"));
		mvc.perform(get("/v1/openApi/message/toTutorUrl").param("url", tutor.get("url")).param("n", tutor.get("n")).param("s", tutor.get("s")))
			.andExpect(header().string("Location", startsWith("https://app.school.test/notice?teacherType=tutor&auth=")));

		// n is encryptStr of account_epochSeconds, here 31 × 24 × 3600 = 2,678,400 seconds in the
		// past. s is recomputed with infoAbstract for the real url and this n, so the signature is
		// valid and only the age leads to the expired-message answer.
		String old = MessageUrlRsaUtil.encryptStr("2024001_" + (System.currentTimeMillis() / 1000 - 31L * 24 * 3600));
		mvc.perform(get("/v1/openApi/message/toUrl").param("url", p.get("url")).param("n", old).param("s", MessageUrlRsaUtil.infoAbstract(p.get("url"), old)))
			.andExpect(content().string("该消息已过期"));
	}
}
