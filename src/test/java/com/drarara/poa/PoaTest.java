/*
 * Covers the portal (POA) id-token routes, new-student data read by an identity token, the user,
 * org and group directory API, a Feign user lookup and the form-flow redirect. The cached POA
 * access token is deleted before each test so every test fetches its own. Encrypted account values
 * are built either by the app's getAccount route or locally with the configured RSA public key,
 * and the resulting id-tokens are checked through their sub claim. The form-flow test first saves
 * the FLOW_FORM_URL parameter through ISysClient, then checks the Location header of each
 * redirect.
 */
package com.drarara.poa;

import cn.hutool.crypto.asymmetric.KeyType;
import cn.hutool.crypto.asymmetric.RSA;
import cn.hutool.json.JSONObject;
import com.drarara.ThirdpartTestBase;
import com.drarara.thirdpart.feign.IPoaUserInfoClient;
import com.jayway.jsonpath.JsonPath;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springblade.core.redis.cache.BladeRedis;
import org.springblade.system.entity.Param;
import org.springblade.system.feign.ISysClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.Base64Utils;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Portal (POA) id-tokens and user lookup, new-student data, the directory API and the form-flow
 * redirect, through the POA, new-student and form-flow stand-ins.
 */
class PoaTest extends ThirdpartTestBase {

	@Autowired
	private IPoaUserInfoClient poaUserInfoClient;

	@Autowired
	private ISysClient sysClient;

	@Autowired
	private BladeRedis bladeRedis;

	/**
	 * The public key the account values are encrypted with in the stale and unknown cases.
	 */
	@Value("${rsa.publicKeyBase64}")
	private String rsaPublicKey;

	/** the service caches its POA access token; a token of another POA server is not known here */
	@BeforeEach
	void forgetPoaToken() {
		bladeRedis.del("poa:thirdpart:access_token");
	}

	/** the subject of an id-token */
	private static String subject(String idToken) {
		// Decodes the middle (payload) part of the JWT from URL-safe Base64 and reads sub, without
		// checking the signature.
		return JsonPath.read(new String(Base64.getUrlDecoder().decode(idToken.split("\\.")[1]), StandardCharsets.UTF_8), "$.sub");
	}

	/**
	 * Sends the encrypted account with the caller's login token and answers $.data.token.
	 */
	private String poaToken(String account, String login) throws Exception {
		return JsonPath.read(mvc.perform(get("/v1/openApi/poa/getToken").param("account", account).header(AUTH_HEADER, login))
			.andReturn().getResponse().getContentAsString(), "$.data.token");
	}

	@Test
	void newStudentDataByIdentityToken() throws Exception {
		// The identity token is issued by the platform at platformUrl for subject 2024001 and sent
		// in the X-Id-Token header.
		String idToken = postTo(platformUrl + "/x-id-token/issue?sub=2024001", null);
		mvc.perform(get("/v1/openApi/sys/getDataByToken").param("type", "getRegistrationProgress").header("X-Id-Token", idToken))
			.andExpect(jsonPath("$.data.userId").value("1500000000000000001"))
			.andExpect(jsonPath("$.data.finished").value(2));
		mvc.perform(get("/v1/openApi/sys/getDataByToken").param("type", "getSiasDetailById").header("X-Id-Token", idToken))
			.andExpect(jsonPath("$.data.studentNo").value("2024001"));
		// A type that matches no lookup answers the no-matching-type message.
		mvc.perform(get("/v1/openApi/sys/getDataByToken").param("type", "other").header("X-Id-Token", idToken))
			.andExpect(jsonPath("$.msg").value("暂无匹配类型"));
	}

	@Test
	void thirdPartyTurnsEncryptedAccountIntoPoaIdToken() throws Exception {
		String login = userToken("T1001", "teacher123");
		// getAccount answers the encrypted form of 2024001, and getToken turns that back into an
		// id-token whose sub is 2024001.
		String account = JsonPath.read(mvc.perform(get("/v1/openApi/poa/getAccount").param("account", "2024001").header(AUTH_HEADER, login))
			.andReturn().getResponse().getContentAsString(), "$.data");
		assertEquals("2024001", subject(poaToken(account, login)));
		// The same account without a login header is refused with code 401.
		mvc.perform(get("/v1/openApi/poa/getToken").param("account", account))
			.andExpect(jsonPath("$.code").value(401));
	}

	@Test
	void poaIdTokenRefusedForStaleOrUnknownAccount() throws Exception {
		String login = userToken("T1001", "teacher123");
		RSA rsa = new RSA(null, rsaPublicKey);
		// The value is account, underscore, seconds; a time 700 seconds old is refused as expired,
		// and the RSA Base64 text is wrapped again in URL-safe Base64.
		String stale = rsa.encryptBase64("2024001_" + (System.currentTimeMillis() / 1000 - 700), KeyType.PublicKey);
		mvc.perform(get("/v1/openApi/poa/getToken").param("account", Base64Utils.encodeToUrlSafeString(stale.getBytes(StandardCharsets.UTF_8)))
				.header(AUTH_HEADER, login))
			.andExpect(jsonPath("$.msg").value("参数失效，time超时，可以先排查服务的操作系统时间否是和标准时间一致"));
		// A fresh time but an account POA does not know gets the user-not-found message.
		String unknown = rsa.encryptBase64("NOBODY_" + System.currentTimeMillis() / 1000, KeyType.PublicKey);
		mvc.perform(get("/v1/openApi/poa/getToken").param("account", Base64Utils.encodeToUrlSafeString(unknown.getBytes(StandardCharsets.UTF_8)))
				.header(AUTH_HEADER, login))
			.andExpect(jsonPath("$.msg").value("未获取到该用户信息2，请检查poa 中是否有此用户"));
	}

	@Test
	void loggedInUserGetsOwnPoaIdToken() throws Exception {
		// A logged-in user asks without any account param and gets an id-token with their own
		// account as sub.
		String json = mvc.perform(get("/v1/openApi/poaToken/getPoaToken").header(AUTH_HEADER, userToken("2024001", "student123")))
			.andReturn().getResponse().getContentAsString();
		assertEquals("2024001", subject(JsonPath.read(json, "$.data.token")));
	}

	@Test
	void poaUserInfoThroughFeign() {
		// Goes through the Feign client rather than MockMvc; the answer nests the user under data.
		JSONObject info = poaUserInfoClient.getUserInfoByAccount("T1001");
		assertEquals("李老师", info.getJSONObject("data").getStr("name"));
		assertEquals("教师", info.getJSONObject("data").getStr("identityTypeName"));
	}

	@Test
	void directoryListsUsersOrgsAndGroups() throws Exception {
		String admin = adminToken();
		mvc.perform(get("/v1/api/user/getByAccount").param("tenantId", "000000").param("account", "T1001").header(AUTH_HEADER, admin))
			.andExpect(jsonPath("$.data.realName").value("李老师"));
		mvc.perform(get("/v1/api/user/list").param("tenantId", "000000").param("name", "张").param("current", "1").param("size", "10")
				.header(AUTH_HEADER, admin))
			.andExpect(jsonPath("$.data.records[0].account").value("2024001"));
		mvc.perform(get("/v1/api/user/listBy").param("roleId", "1500000000000000102").param("tenantId", "000000").param("current", "1")
				.param("size", "10").header(AUTH_HEADER, admin))
			.andExpect(jsonPath("$.data.records[0].account").value("T1001"));
		mvc.perform(get("/v1/api/org/list").param("tenantId", "000000").header(AUTH_HEADER, admin))
			.andExpect(jsonPath("$.data[1].deptName").value("计算机学院"));
		mvc.perform(get("/v1/api/group/list").param("tenantId", "000000").header(AUTH_HEADER, admin))
			.andExpect(jsonPath("$.data[0].roleAlias").value("administrator"));
		// Page 2 with size 3 starts at the fourth role in order, whose alias is visitor.
		mvc.perform(get("/v1/api/group/pagelist").param("tenantId", "000000").param("current", "2").param("size", "3").header(AUTH_HEADER, admin))
			.andExpect(jsonPath("$.data.records[0].roleAlias").value("visitor"));
	}

	@Test
	void formFlowRedirectAddsClosedUrlOfItsApplication() throws Exception {
		Param param = new Param();
		param.setParamKey("FLOW_FORM_URL");
		param.setParamValue(platformUrl + "/formflow");
		sysClient.saveOrUpdateParam(param);
		// Building a URI keeps the form address unencoded, and the Location shows mode=1 kept with
		// it; F1001 gets its application's closedUrl appended.
		mvc.perform(get(new URI("/v1/openApi/formflow/redirect?ffUrl=https://flow.school.test/form?fid=F1001&mode=1")))
			.andExpect(header().string("Location", "https://flow.school.test/form?fid=F1001&mode=1&closedUrl=https://app.school.test/leave/closed"));
		// F9999 gets no closedUrl, and the address comes back unchanged.
		mvc.perform(get(new URI("/v1/openApi/formflow/redirect?ffUrl=https://flow.school.test/form?fid=F9999")))
			.andExpect(header().string("Location", "https://flow.school.test/form?fid=F9999"));
		// a form address outside the school's domain is refused
		mvc.perform(get(new URI("/v1/openApi/formflow/redirect?ffUrl=https://flow.elsewhere.test/form?fid=F1001")))
			.andExpect(status().isBadRequest());
	}
}
