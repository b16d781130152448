/*
 * Tests the SMS channels: Aliyun SMS records and pushes, the SMS cycle through the portal message
 * center (duanxin) and the sudy channel over SOAP. Aliyun rows are written through the admin
 * submit route and sent by id, by id list or all at once. The duanxin and sudy messages enter
 * through the dispatch API and are sent by a second call. Each test then reads what the matching
 * stub recorded and checks send_status and remark in the channel tables. clean() runs before each
 * test and empties the tables, cached configs, cached POA tokens and both stubs' records.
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
 * SMS channels: Aliyun SMS records and pushes through the SMS stand-in
 * (stubs/SmsGatewayServer.java), the SMS cycle through the portal message center (duanxin), and
 * Sudy UCP pushes over SOAP from the dispatch (SU1).
 */
class SmsChannelTest extends ChannelTestBase {

	/**
	 * Aliyun config; signName appears in brackets at the head of the sent text, as
	 * aliyunSmsIsSignedAndRefusalsAreKept asserts.
	 */
	static final String ALIYUN = "{\"accessKeyId\":\"LTAI5tThirdpartSms000001\",\"accessKeySecret\":\"ThirdpartSmsSecret0123456789abcd\","
		+ "\"signName\":\"示例学校\",\"templateCode\":\"SMS_460000001\",\"param_variable\":\"content\",\"endpoint\":\"dysmsapi.aliyuncs.com\"}";
	/**
	 * Same portal keys as the gateway test's PLATFORM config, but with an SMS message type code
	 * and SMS as the only send type.
	 */
	static final String DUANXIN = "{\"poa_server_url\":\"https://poa.school.test\",\"poa_client_id\":\"poa-thirdpart-msg\",\"poa_client_secret\":\"PoaMsgSecret0123456789abcdef\",\"message_app_id\":\"app-thirdpart-001\",\"scope\":\"messagecenter:v1:sendMessage\",\"message_type_code\":\"MT_THIRDPART_SMS\",\"param_variable\":\"content\",\"send_types\":\"SMS\"}";
	static final String SUDY = "{\"appId\":\"ucp-thirdpart-01\",\"privateKey\":\"SudyUcpPrivateKey0123456789abcdef\","
		+ "\"wsUrl\":\"https://ucp.school.test/ucp/services/UcpWebServ\",\"boxId\":\"1001\"}";

	/** a queued SMS row written through the Aliyun admin route; answers its id */
	private String submit(String personNo) throws Exception {
		// The row is posted with sendStatus 0 and its id is read back by person_no. queryForObject
		// needs exactly one match, so every call within a test must use a different person number.
		mvc.perform(post("/message/aliyun/submit").header(AUTH_HEADER, adminToken()).contentType(MediaType.APPLICATION_JSON)
				.content("{\"source\":\"财务处\",\"title\":\"缴费提醒\",\"content\":\"请于周五前缴费\",\"personNo\":\"" + personNo + "\",\"sendStatus\":\"0\"}"))
			.andExpect(jsonPath("$.success").value(true));
		return jdbcTemplate.queryForObject("select cast(id as char) from thirdpart_message_short where person_no = ?", String.class, personNo);
	}

	@BeforeEach
	void clean() throws Exception {
		// Empties every table these tests count or look up by person number.
		for (String table : new String[]{"thirdpart_message_config", "thirdpart_message_reception", "thirdpart_message_short", "thirdpart_message_sudy"}) {
			jdbcTemplate.update("delete from " + table);
		}
		// Drops cached message configs so each test's messageConfig is the one read.
		redisTemplate.delete(redisTemplate.keys("third-part::config_message_*"));
		// a POA token kept from an earlier run of the stand-in is unknown to it now
		redisTemplate.delete(redisTemplate.keys("poa:*:access_token"));
		// Both stubs' records are cleared so contains checks see only this test's sends.
		call("DELETE", "https://dysmsapi.aliyuncs.com/stub/messages");
		call("DELETE", "https://poa.school.test/stub/messages?gateway=poa");
	}

	@Test
	void aliyunSmsRecordsAreKept() throws Exception {
		String id = submit("13800000001");
		mvc.perform(get("/message/aliyun/detail").param("id", id).header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data.personNo").value("13800000001")).andExpect(jsonPath("$.data.source").value("财务处"));
		mvc.perform(get("/message/aliyun/page").param("queryKey", "缴费").param("sendStatus", "0").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data.total").value(1)).andExpect(jsonPath("$.data.records[0].id").value(id));
		// Removal is soft: the row stays with is_deleted 1, yet the page total drops to 0.
		mvc.perform(post("/message/aliyun/remove").param("ids", id).header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.success").value(true));
		assertEquals("1", column("is_deleted", "thirdpart_message_short", "13800000001"));
		mvc.perform(get("/message/aliyun/page").header(AUTH_HEADER, adminToken())).andExpect(jsonPath("$.data.total").value(0));
	}

	@Test
	void aliyunSmsIsSignedAndRefusalsAreKept() throws Exception {
		messageConfig("aliyun_duanxin", ALIYUN);
		String ok = submit("13800000001");
		String student = submit("2024001");
		// Sends the row for the mobile number alone; the student row stays unsent until the batch.
		mvc.perform(post("/message/aliyun/sendMessage").param("id", ok).header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.success").value(true));
		String got = call("GET", "https://dysmsapi.aliyuncs.com/stub/messages?gateway=aliyun");
		// The recorded request must carry the number, the text built from the bracketed sign name
		// plus the content, the stub's "verified" marker and OutId equal to the row id.
		assertTrue(got.contains("\"touser\":\"13800000001\"") && got.contains("【示例学校】您有一条新通知：请于周五前缴费")
			&& got.contains("verified") && got.contains("\"OutId\":\"" + ok + "\""), got);
		assertEquals("1", column("send_status", "thirdpart_message_short", "13800000001"));
		// A successful send keeps the response's BizId in the row's remark.
		assertTrue(column("remark", "thirdpart_message_short", "13800000001").startsWith("BizId="));
		// Sending the same, already sent row again answers success false.
		mvc.perform(post("/message/aliyun/sendMessage").param("id", ok).header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.success").value(false));
		// Aliyun refuses a number that is no mobile number
		mvc.perform(post("/message/aliyun/sendMessageBatch").param("ids", ok + "," + student).header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data").value(0));
		// The refused row gets status 2, and the error code goes at the start of its remark.
		assertEquals("2", column("send_status", "thirdpart_message_short", "2024001"));
		assertTrue(column("remark", "thirdpart_message_short", "2024001").startsWith("isv.MOBILE_NUMBER_ILLEGAL"));
		// and a request signed with a wrong secret: the stand-in answers SignatureDoesNotMatch with its string to
		// sign, which the SDK finds equal to its own and so reports as a wrong secret
		jdbcTemplate.update("update thirdpart_message_config set config_context = replace(config_context, '0123456789abcd', 'wrong') where code = 'aliyun_duanxin'");
		// The config was changed in SQL, so its cached copy must be dropped or the old secret
		// would still be used.
		redisTemplate.delete(redisTemplate.keys("third-part::config_message_*"));
		submit("13800000002");
		// sendMessageAll picks up the new unsent row; data is 0 because the signature check fails.
		mvc.perform(get("/message/aliyun/sendMessageAll").header(AUTH_HEADER, adminToken())).andExpect(jsonPath("$.data").value(0));
		assertEquals("2", column("send_status", "thirdpart_message_short", "13800000002"));
		assertTrue(column("remark", "thirdpart_message_short", "13800000002").startsWith("SDK.InvalidAccessKeySecret"));
	}

	@Test
	void smsCycleGoesToThePortalMessageCenter() throws Exception {
		messageConfig("duanxin", DUANXIN);
		// Dispatch record for two recipients on the duanxin channel; only the next call sends it.
		mvc.perform(post("/v1/api/message/sendMessageOne").header(AUTH_HEADER, adminToken()).contentType(MediaType.APPLICATION_JSON)
				.content("{\"name\":\"教务\",\"title\":\"考试通知\",\"content\":\"明天考试\",\"personNo\":\"2024001,NOBODY\",\"sendType\":\"duanxin\"}"))
			.andExpect(jsonPath("$.success").value(true));
		// sendMessageShort works through the dispatch records and sends the duanxin rows.
		mvc.perform(get("/v1/api/message/sendMessageShort").header(AUTH_HEADER, adminToken())).andExpect(jsonPath("$.success").value(true));
		String poa = call("GET", "https://poa.school.test/stub/messages?gateway=poa");
		// The portal record must name the recipient, the SMS message type code, SMS as send type
		// and the content.
		assertTrue(poa.contains("\"touser\":\"2024001\"") && poa.contains("MT_THIRDPART_SMS") && poa.contains("\"SMS\"")
			&& poa.contains("明天考试"), poa);
		assertEquals("1", column("send_status", "thirdpart_message_short", "2024001"));
		assertEquals("2", column("send_status", "thirdpart_message_short", "NOBODY"));
		// queryForObject expects the one reception row made by sendMessageOne, and that row is
		// marked handled after the send.
		assertEquals("1", jdbcTemplate.queryForObject("select is_handle from thirdpart_message_reception", String.class));
	}

	@Test
	void sudyMessageGoesOverSoapFromTheDispatch() throws Exception {
		messageConfig("sudy", SUDY);
		mvc.perform(post("/v1/api/message/sendMessageOne").header(AUTH_HEADER, adminToken()).contentType(MediaType.APPLICATION_JSON)
				.content("{\"name\":\"教务\",\"title\":\"考试通知\",\"content\":\"明天考试\",\"personNo\":\"2024001,NOBODY\",\"sendType\":\"sudy\"}"))
			.andExpect(jsonPath("$.success").value(true));
		// The sudy channel is sent by the general sendMessage route, not sendMessageShort.
		mvc.perform(get("/v1/api/message/sendMessage").header(AUTH_HEADER, adminToken())).andExpect(jsonPath("$.success").value(true));
		String got = call("GET", "https://ucp.school.test/stub/messages?gateway=sudy");
		// boxId arrives as the number 1001 from the config's string, together with the content
		// prefix and the stub's "verified" marker.
		assertTrue(got.contains("\"touser\":\"2024001\"") && got.contains("通知内容：明天考试") && got.contains("\"boxId\":1001")
			&& got.contains("verified"), got);
		assertEquals("1", column("send_status", "thirdpart_message_sudy", "2024001"));
		// A sent sudy row keeps the returned msgId in its remark; the unknown recipient gets
		// status 2.
		assertTrue(column("remark", "thirdpart_message_sudy", "2024001").startsWith("msgId="));
		assertEquals("2", column("send_status", "thirdpart_message_sudy", "NOBODY"));
	}
}
