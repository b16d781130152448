/*
 * Tests WeChat official account login, fan binding, JS-SDK signatures, the mini program login, fan
 * replies and WeCom login and config admin. These run against stub WeChat hosts on this machine.
 * accounts() runs before each test, resets bindings, accounts and WeCom configs, and saves one
 * official account and one WeCom app. Login flows follow redirects by hand: mpLogin fetches the
 * authorize address, adds a login_hint so the stub knows which user logs in, parses code and state
 * from the stub's answer and passes them to the app's callback. Several flows run over the real
 * port so the app's own URL handling of "&" is exercised.
 */
package com.drarara.wechat;

import com.drarara.ThirdpartTestBase;
import com.jayway.jsonpath.JsonPath;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

import java.net.URI;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * WeChat official account and WeCom against the WeChat stand-in, which serves
 * api.weixin.qq.com, open.weixin.qq.com and qyapi.weixin.qq.com on this machine.
 */
class WeChatTest extends ThirdpartTestBase {

	/**
	 * These ids must match what accounts() saves; AGENT_ID is both part of WeCom route paths and
	 * the saved app's agent id.
	 */
	static final String APP_ID = "wx1234567890abcdef";
	static final String APP_SECRET = "mpsecret0123456789abcdef01234567";
	static final String CORP_ID = "ww1234567890abcdef";
	static final int AGENT_ID = 1000002;

	/**
	 * ThirdpartTestBase does not provide the JDBC template the way the channel tests' base does,
	 * so it is injected here.
	 */
	@Autowired
	private JdbcTemplate jdbcTemplate;

	@BeforeEach
	void accounts() throws Exception {
		// Removes bindings, accounts and WeCom configs, so the saves below leave exactly one of
		// each config.
		jdbcTemplate.update("delete from thirdpart_wx_user");
		jdbcTemplate.update("delete from thirdpart_wx_account");
		jdbcTemplate.update("delete from thirdpart_cp_config");
		mvc.perform(post("/mp/wxaccount/save").header(AUTH_HEADER, adminToken()).contentType(MediaType.APPLICATION_JSON)
				.content("{\"name\":\"学校公众号\",\"appId\":\"" + APP_ID + "\",\"secret\":\"" + APP_SECRET + "\",\"url\":\"https://portal.school.test\"}"))
			.andExpect(jsonPath("$.success").value(true));
		mvc.perform(post("/cpconfig/save").header(AUTH_HEADER, adminToken()).contentType(MediaType.APPLICATION_JSON)
				.content("{\"corpId\":\"" + CORP_ID + "\",\"agentId\":" + AGENT_ID + ",\"secret\":\"cpsecret0123456789abcdef\",\"url\":\"https://portal.school.test\",\"enabled\":1}"))
			.andExpect(jsonPath("$.success").value(true));
	}

	/**
	 * Splits a URL's raw query at "&" and "=", decoding only the values. For example,
	 * "?code=abc&state=x%2By" gives {code=abc, state=x+y}. A repeated key keeps its last value, a
	 * pair without "=" throws StringIndexOutOfBoundsException and a URL with no query throws
	 * NullPointerException.
	 */
	private static Map<String, String> query(String url) throws Exception {
		Map<String, String> params = new LinkedHashMap<>();
		for (String pair : URI.create(url).getRawQuery().split("&")) {
			int at = pair.indexOf('=');
			params.put(pair.substring(0, at), URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
		}
		return params;
	}

	/** the user who logs in at the authorize page of the stand-in */
	private static String withLoginHint(String authorize, String user) {
		// Inserts login_hint just before the "#wechat_redirect" fragment so it stays in the query.
		// For example, "...&state=s#wechat_redirect" becomes
		// "...&state=s&login_hint=oFan0001#wechat_redirect". An address without that fragment is
		// returned unchanged.
		return authorize.replace("#wechat_redirect", "&login_hint=" + user + "#wechat_redirect");
	}

	/** authorize at WeChat as the given fan, then the callback, over the real port (blade.xss.skip-url keeps the "&" of the page address). */
	private String mpLogin(String openId) throws Exception {
		// The returnUrl has two parameters of its own and is encoded, so its "&" stays inside the
		// one value.
		String authorize = location(app() + "/v1/openApi/wechat/mp/login/" + APP_ID + "?returnUrl=" + enc("https://app.school.test/h5?a=1&b=2"));
		assertTrue(authorize.startsWith("https://open.weixin.qq.com/connect/oauth2/authorize?appid=" + APP_ID));
		// The stub answers the authorize address by redirecting back with code and state, which
		// are read from the query.
		Map<String, String> back = query(location(withLoginHint(authorize, openId)));
		// The callback is called with the same code and state, and its redirect target is the
		// method's result.
		return location(app() + "/v1/openApi/wechat/mp/redirectUrl/" + APP_ID + "?code=" + enc(back.get("code")) + "&state=" + enc(back.get("state")));
	}

	@Test
	void officialAccountLoginSendsUnboundFanToBindAndBoundFanInWithToken() throws Exception {
		// An unbound fan is sent to returnUrl with its own parameters kept and appId and openId
		// appended.
		assertEquals("https://app.school.test/h5?a=1&b=2&appId=" + APP_ID + "&openId=oFan0001", mpLogin("oFan0001"));
		// the fan's openId is handed to no page outside the account's domain
		String authorize = location(app() + "/v1/openApi/wechat/mp/login/" + APP_ID + "?returnUrl=" + enc("https://elsewhere.test/h5"));
		Map<String, String> back = query(location(withLoginHint(authorize, "oFan0001")));
		// A returnUrl outside the account's domain makes the callback answer without any Location
		// header.
		mvc.perform(get("/v1/openApi/wechat/mp/redirectUrl/" + APP_ID).param("code", back.get("code")).param("state", back.get("state")))
			.andExpect(header().doesNotExist("Location"));
		// binding checks the password at blade-auth
		mvc.perform(post("/v1/api/mp/wxUser/bind").header(AUTH_HEADER, adminToken())
				.param("openId", "oFan0001").param("account", "2024001").param("password", "wrong").param("appId", APP_ID))
			.andExpect(jsonPath("$.success").value(false));
		// The right password binds: match is 1 and a token is returned.
		mvc.perform(post("/v1/api/mp/wxUser/bind").header(AUTH_HEADER, adminToken())
				.param("openId", "oFan0001").param("account", "2024001").param("password", "student123").param("appId", APP_ID))
			.andExpect(jsonPath("$.data.match").value(1))
			.andExpect(jsonPath("$.data.token").isNotEmpty());
		String in = mpLogin("oFan0001");
		// Once bound, the same login appends auth instead of appId and openId.
		assertTrue(in.startsWith("https://app.school.test/h5?a=1&b=2&auth="), in);
		// the binding in the admin list; unbind by the bound user
		mvc.perform(get("/mp/wxUser/list").param("openId", "oFan0001").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data.records[0].account").value("2024001"));
		// Unbinding with the admin token fails; only the bound user's own token is accepted, after
		// which login falls back to the unbound form.
		mvc.perform(post("/v1/api/mp/wxUser/unbind").param("openId", "oFan0001").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.success").value(false));
		mvc.perform(post("/v1/api/mp/wxUser/unbind").param("openId", "oFan0001").header(AUTH_HEADER, userToken("2024001", "student123")))
			.andExpect(jsonPath("$.success").value(true));
		assertEquals("https://app.school.test/h5?a=1&b=2&appId=" + APP_ID + "&openId=oFan0001", mpLogin("oFan0001"));
	}

	@Test
	void fanBoundThroughTheShuweiCasLoginIsRecognised() throws Exception {
		// the shuwei CAS login binds the account only (no userId); the official account login must still know the fan afterwards
		casConfig("swCas", "\"cas_url\":\"" + CAS + "/shuwei\",\"school_code\":\"10001\",\"service_type\":\"dorm\"");
		// Signs in through CAS as T1001 with the fan's appId and openId; this alone binds the fan.
		browse(app() + "/v1/openApi/sso/login?appId=" + APP_ID + "&openId=oFan0002", "T1001");
		String in = mpLogin("oFan0002");
		assertTrue(in.startsWith("https://app.school.test/h5?a=1&b=2&auth="), in);
		// the fan binds the same account again
		mvc.perform(post("/v1/api/mp/wxUser/bind").header(AUTH_HEADER, adminToken())
				.param("openId", "oFan0002").param("account", "T1001").param("password", "teacher123").param("appId", APP_ID))
			.andExpect(jsonPath("$.data.match").value(1));
		// the fan signs in through CAS as another user: the binding moves to that account
		browse(app() + "/v1/openApi/sso/login?appId=" + APP_ID + "&openId=oFan0002", "2024001");
		// The auth value from the login is sent as a bearer token; getTokenByAuth must name
		// 2024001, the account the binding moved to.
		mvc.perform(get("/v1/openApi/sys/getTokenByAuth").header(AUTH_HEADER, "bearer " + query(mpLogin("oFan0002")).get("auth")).header("Authorization", CLIENT_BASIC))
			.andExpect(jsonPath("$.data.account").value("2024001"));
	}


	@Test
	void jsSdkSignatureAndAccessToken() throws Exception {
		// over the real port, through the servlet path that blade.xss.skip-url matches: the page address is signed as given
		String signature = call("GET", app() + "/v1/openApi/wechat/mp/getWxJsapiSignature?appId=" + APP_ID + "&url=" + enc("https://app.school.test/h5?a=1&b=2"));
		// The signature echoes the app id and the page address exactly as given, "&" included.
		assertEquals(APP_ID, JsonPath.read(signature, "$.data.appId"));
		assertEquals("https://app.school.test/h5?a=1&b=2", JsonPath.read(signature, "$.data.url"));
		// Forty lowercase hex digits, the length of a SHA-1 hex digest, the hash the JS-SDK
		// signature uses.
		assertTrue(JsonPath.<String>read(signature, "$.data.signature").matches("[0-9a-f]{40}"));
		// the platform's access token goes to a signed-in caller only
		mvc.perform(get("/v1/openApi/wechat/mp/getAccessToken").param("appId", APP_ID))
			.andExpect(jsonPath("$.code").value(401));
		mvc.perform(get("/v1/openApi/wechat/mp/getAccessToken").param("appId", APP_ID).header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.success").value(true));
	}

	@Test
	void visitorAccountIsCreatedAndBound() throws Exception {
		// nanoTime makes an account name that no earlier run has used.
		String account = "visitor" + System.nanoTime();
		mvc.perform(get("/v1/api/mp/wxUser/createUser").param("account", account).param("appId", APP_ID).header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data.token").isNotEmpty());
		// Exactly one binding row exists for the new account under this app.
		assertEquals(Integer.valueOf(1), jdbcTemplate.queryForObject("select count(*) from thirdpart_wx_user where account = ? and app_id = ?", Integer.class, account, APP_ID));
	}

	@Test
	void feignBindAndUnbind() throws Exception {
		// The bind route takes tenantId and an empty service, as the other bind calls in these
		// tests do.
		mvc.perform(post("/client/bind").param("openId", "oFan0002").param("account", "T1001").param("password", "teacher123")
				.param("appId", APP_ID).param("tenantId", "000000").param("service", ""))
			.andExpect(jsonPath("$.data.match").value(1));
		// Unbinding needs the user_id that the bind stored, so it is read from the table.
		Long userId = jdbcTemplate.queryForObject("select user_id from thirdpart_wx_user where open_id = 'oFan0002'", Long.class);
		mvc.perform(post("/client/unbind").param("openId", "oFan0002").param("userId", String.valueOf(userId)))
			.andExpect(jsonPath("$.success").value(true));
		// Only rows with is_deleted 0 are counted, and none remain.
		assertEquals(Integer.valueOf(0), jdbcTemplate.queryForObject("select count(*) from thirdpart_wx_user where open_id = 'oFan0002' and is_deleted = 0", Integer.class));
	}

	@Test
	void accountAdminAndFanReplies() throws Exception {
		mvc.perform(get("/mp/wxaccount/list").header(AUTH_HEADER, adminToken())).andExpect(jsonPath("$.data[0].appId").value(APP_ID));
		// The template list must hold at least one template id from the stub.
		mvc.perform(get("/mp/wxaccount/templateMessageList/" + APP_ID).header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data[0].templateId").isNotEmpty());
		mvc.perform(post("/mp/wxaccount/qr/" + APP_ID).header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data").value(containsString("showqrcode")));
		// a fan's message, and the reply goes out as a customer-service message
		mvc.perform(post("/mp/wxfansmsg/save").header(AUTH_HEADER, adminToken()).contentType(MediaType.APPLICATION_JSON)
				.content("{\"appId\":\"" + APP_ID + "\",\"openId\":\"oFan0002\",\"content\":\"宿舍报修\"}"))
			.andExpect(jsonPath("$.success").value(true));
		// max(id) finds the message just saved; thirdpart_wx_fans_msg is not cleared before each
		// test, so a fixed id would not do.
		Integer fansMsgId = jdbcTemplate.queryForObject("select max(id) from thirdpart_wx_fans_msg", Integer.class);
		mvc.perform(post("/mp/wxfansmsgres/save").header(AUTH_HEADER, adminToken()).contentType(MediaType.APPLICATION_JSON)
				.content("{\"fansMsgId\":" + fansMsgId + ",\"content\":\"已派单\"}"))
			.andExpect(jsonPath("$.success").value(true));
		// No API filter: every call the stub recorded is searched for the fan and the reply text.
		String sent = call("GET", "https://api.weixin.qq.com/stub/messages");
		assertTrue(sent.contains("oFan0002") && sent.contains("已派单"), sent);
	}

	@Test
	void miniProgramLoginKnowsBoundUsersOnly() throws Exception {
		thirdpartConfig("wechat_applet", "{\"app_id\":\"wxapplet000000001\",\"secret\":\"appletsecret000000000000000000001\"}");
		// The stub's code carries the openId; an unbound mini program user gets code "false"
		// together with that openId.
		mvc.perform(get("/v1/openApi/wechat/applet/author").param("code", "code-oApplet001"))
			.andExpect(jsonPath("$.data.code").value("false"))
			.andExpect(jsonPath("$.data.openId").value("oApplet001"));
		// Binds under the mini program's app id, not APP_ID, as that is the id the login looks up.
		mvc.perform(post("/client/bind").param("openId", "oApplet001").param("account", "2024001").param("password", "student123")
			.param("appId", "wxapplet000000001").param("tenantId", "000000").param("service", ""));
		mvc.perform(get("/v1/openApi/wechat/applet/author").param("code", "code-oApplet001"))
			.andExpect(jsonPath("$.data.code").value("true"))
			.andExpect(jsonPath("$.data.token").isNotEmpty());
		// A code the stub does not know answers success false.
		mvc.perform(get("/v1/openApi/wechat/applet/author").param("code", "forged"))
			.andExpect(jsonPath("$.success").value(false));
	}

	@Test
	void weComLoginSignatureAndConfigAdmin() throws Exception {
		// over the real port, a returnUrl with two parameters (blade.xss.skip-url) whose Base64 holds a "+"
		String authorize = location(app() + "/v1/openApi/wechat/cp/login/" + AGENT_ID + "?returnUrl=" + enc("https://app.school.test/cp/home?t=~~~&b=2"));
		// WeCom authorize uses the corp id as appid.
		assertTrue(authorize.startsWith("https://open.weixin.qq.com/connect/oauth2/authorize?appid=" + CORP_ID), authorize);
		Map<String, String> back = query(location(withLoginHint(authorize, "2024001")));
		// The callback keeps both returnUrl parameters and appends auth.
		mvc.perform(get("/v1/openApi/wechat/cp/redirectUrl/" + AGENT_ID).param("code", back.get("code")).param("state", back.get("state")))
			.andExpect(header().string("Location", startsWith("https://app.school.test/cp/home?t=~~~&b=2&auth=")));

		// Each route string ends in "&" or "?", so the appended "url=" joins the query; the V2
		// route takes no agentId.
		for (String route : new String[] {"getWxJsapiSignature?agentId=" + AGENT_ID + "&", "getWxJsapiSignatureV2?"}) {
			String signature = call("GET", app() + "/v1/openApi/wechat/cp/" + route + "url=" + enc("https://app.school.test/cp?a=1&b=2"));
			assertEquals("https://app.school.test/cp?a=1&b=2", JsonPath.read(signature, "$.data.url"));
			assertTrue(JsonPath.<String>read(signature, "$.data.signature").matches("[0-9a-f]{40}"));
		}
		mvc.perform(get("/v1/openApi/wechat/cp/getAccessToken").param("agentId", String.valueOf(AGENT_ID)).header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.success").value(true));

		// the WeCom app admin
		String id = JsonPath.read(mvc.perform(get("/cpconfig/list").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data.records[*].corpId").value(hasItem(CORP_ID)))
			.andReturn().getResponse().getContentAsString(), "$.data.records[0].id");
		mvc.perform(post("/cpconfig/remove").param("ids", id).header(AUTH_HEADER, adminToken())).andExpect(jsonPath("$.success").value(true));
		// accounts() left one WeCom config, so after removal the total is 0.
		mvc.perform(get("/cpconfig/list").header(AUTH_HEADER, adminToken())).andExpect(jsonPath("$.data.total").value(0));
		// the removed app no longer answers
		mvc.perform(get("/v1/openApi/wechat/cp/getAccessToken").param("agentId", String.valueOf(AGENT_ID)).header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.success").value(false));
	}
}
