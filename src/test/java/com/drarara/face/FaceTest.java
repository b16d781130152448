/*
 * Drives the face-platform features against a local HTTP server at FACE: photo checks, visitors
 * added through the API and the Feign client and then removed, DES-encrypted pass records received
 * and forwarded, and photo pushes to a school face platform. Before each test, configure() writes
 * the oauth and ai_face configs with the same URL, key and algorithm, deletes the cached
 * access_token from Redis, and clears the server's aiface, visitor and schoolface record lists.
 * Tests call the app and then inspect what the server recorded through its /stub/records route, or
 * inspect the local table and Redis.
 */
package com.drarara.face;

import com.drarara.ThirdpartTestBase;
import com.drarara.integrating.aiface.util.EncryptionFactory;
import com.drarara.thirdpart.feign.IAiFaceClient;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springblade.core.tool.api.R;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * Face platform photo check, visitors, pass records and the school face platform
 * through stubs/FaceServer.java.
 */
class FaceTest extends ThirdpartTestBase {

	static final String FACE = "http://127.0.0.1:18230";
	static final String KEY = "AiFaceDesKey0123456789ab";

	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Autowired
	private RedisTemplate<String, Object> redisTemplate;

	@Autowired
	private IAiFaceClient aiFaceClient;

	@BeforeEach
	void configure() throws Exception {
		// Both configs share this URL, secret key and algorithm 1; the record test encrypts with
		// the same KEY and algorithm 1 through EncryptionFactory.
		String platform = "\"ai_face_url\":\"" + FACE + "/aiface\",\"ai_face_secret_key\":\"" + KEY + "\",\"ai_face_secret_algorithm\":\"1\"";
		thirdpartConfig("oauth", "{" + platform + ",\"ai_face_app_key\":\"aiface-thirdpart-01\",\"ai_face_app_secret\":\"AiFaceAppSecret0123456789\",\"seconds\":\"600\"}");
		thirdpartConfig("ai_face", "{" + platform + "}");
		// a token of an earlier run of the stand-in is unknown to it now
		redisTemplate.delete("access_token");
		// Each system's record list is cleared so the contains checks below see only this test's
		// calls.
		call("DELETE", FACE + "/stub/records?system=aiface");
		call("DELETE", FACE + "/stub/records?system=visitor");
		call("DELETE", FACE + "/stub/records?system=schoolface");
	}

	@Test
	void photoIsCheckedAndAnImageOnlyPasses() throws Exception {
		mvc.perform(post("/v1/api/aiface/photocheck").param("fileUrl", FACE + "/photos/v1.jpg").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.success").value(true));
		// A successful check leaves the token cached under access_token.
		assertTrue(redisTemplate.hasKey("access_token"));
		// A URL that answers with a record list rather than an image fails with 照片无法识别.
		mvc.perform(post("/v1/api/aiface/photocheck").param("fileUrl", FACE + "/stub/records?system=none").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.success").value(false)).andExpect(jsonPath("$.msg").value("照片无法识别"));
	}

	@Test
	void visitorsAreAddedThroughApiAndFeignAndRemoved() throws Exception {
		mvc.perform(post("/v1/api/aiface/addVisitor").header(AUTH_HEADER, adminToken()).param("photoUrl", FACE + "/photos/v2.jpg")
				.param("name", "访客甲").param("zjh", "110101199001011234").param("begin", "2024-09-01 08:00:00").param("end", "2024-09-01 18:00:00")
				.param("phone", "13800000001").param("dept", "保卫处").param("bfr", "赵老师").param("bfroutid", "T1001").param("beizhu", "").param("places", "东门"))
			.andExpect(jsonPath("$.success").value(true));
		// The Feign call takes the same fields in the same order as the API params above.
		R viaFeign = aiFaceClient.addVisitor(FACE + "/photos/v3.jpg", "访客乙", "110101199202021234", "2024-09-02 08:00:00", "2024-09-02 18:00:00",
			"13800000002", "教务处", "赵老师", "T1001", "送材料", "西门");
		assertTrue(viaFeign.isSuccess(), viaFeign.getMsg());
		String visitors = call("GET", FACE + "/stub/records?system=aiface");
		assertTrue(visitors.contains("\"zjh\":\"110101199001011234\"") && visitors.contains("\"places\":\"东门\"") && visitors.contains("访客乙"), visitors);

		// The first removal succeeds and drops the visitor from the server; repeating it fails
		// with 访客不存在.
		mvc.perform(post("/v1/api/aiface/removeVisitor").header(AUTH_HEADER, adminToken()).param("name", "访客甲").param("zjh", "110101199001011234"))
			.andExpect(jsonPath("$.success").value(true));
		assertFalse(call("GET", FACE + "/stub/records?system=aiface").contains("110101199001011234"));
		mvc.perform(post("/v1/api/aiface/removeVisitor").header(AUTH_HEADER, adminToken()).param("name", "访客甲").param("zjh", "110101199001011234"))
			.andExpect(jsonPath("$.success").value(false)).andExpect(jsonPath("$.msg").value("访客不存在"));
	}

	@Test
	void passRecordIsKeptAndRegisteredWithTheVisitorService() throws Exception {
		// Deletes any earlier row for this outid so the term_name read below finds exactly one
		// row.
		jdbcTemplate.update("delete from thirdpart_aiface_record where outid = ?", "V20240901");
		String record = "{\"result\":1,\"outid\":\"V20240901\",\"name\":\"访客甲\",\"termcode\":\"T-01\",\"termname\":\"东门闸机\",\"ioflag\":1,"
			+ "\"recordid\":9001,\"opertime\":\"2024-09-01 08:30:00\",\"photourl\":\"" + FACE + "/photos/p.jpg\",\"temperature\":\"36.5\"}";
		// The record is DES-encrypted with KEY and algorithm 1 into request_data and sent without
		// an auth header; the answer comes back encrypted the same way and must contain code 1.
		String answer = mvc.perform(post("/v1/api/aiface/receiveRecord").param("request_data", EncryptionFactory.tEncryptDES(1, KEY, record)))
			.andReturn().getResponse().getContentAsString();
		assertTrue(EncryptionFactory.tDecryptDES(1, KEY, answer).contains("\"code\":1"));
		assertEquals("东门闸机", jdbcTemplate.queryForObject("select term_name from thirdpart_aiface_record where outid = ?", String.class, "V20240901"));
		// The record is also forwarded to the visitor system with its outid and ioflag.
		String registered = call("GET", FACE + "/stub/records?system=visitor");
		assertTrue(registered.contains("\"outid\":\"V20240901\"") && registered.contains("\"ioflag\":1"), registered);
	}

	@Test
	void currentGradePhotosArePushedToTheSchoolFacePlatform() throws Exception {
		thirdpartConfig("school_face", "{\"serviceUrl\":\"" + FACE + "/schoolface\",\"clientKey\":\"schoolface-thirdpart\",\"clientSecret\":\"SchoolFaceSecret0123456789\",\"tenantId\":\"000000\"}");
		// photoType 2 is expected to push 2024001 and 2024002 with typeId 2, but not 2023001.
		mvc.perform(post("/v1/api/aiface/school/photo/sync").param("photoType", "2").header(AUTH_HEADER, adminToken()));
		String pushed = call("GET", FACE + "/stub/records?system=schoolface");
		assertTrue(pushed.contains("\"serialNo\":\"2024001\"") && pushed.contains("\"serialNo\":\"2024002\"") && pushed.contains("\"typeId\":\"2\""), pushed);
		assertFalse(pushed.contains("2023001"), pushed);

		// A wrong clientSecret makes the token request fail, and that failure is reported in msg.
		thirdpartConfig("school_face", "{\"serviceUrl\":\"" + FACE + "/schoolface\",\"clientKey\":\"schoolface-thirdpart\",\"clientSecret\":\"wrong\",\"tenantId\":\"000000\"}");
		mvc.perform(post("/v1/api/aiface/school/photo/sync").param("photoType", "2").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.msg").value("校级人脸平台token获取失败"));
	}
}
