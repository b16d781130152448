/*
 * Runs each school-platform login route of this service from end to end. The campus test server at
 * CAMPUS plays the outside app and issues one-time codes, tickets or cookies, while MockMvc or the
 * real port plays this service. Each test first writes the route's THIRDPART_CONFIG_NEW settings
 * through the inherited thirdpartConfig, then follows redirects by hand. It takes the platform
 * token or one-time key out of the final URL and checks whose it is with account or redeem.
 * Several tests replay the same credential to check that it is accepted only once.
 */
package com.drarara.campus;

import com.drarara.ThirdpartTestBase;
import com.jayway.jsonpath.JsonPath;
import org.junit.jupiter.api.Test;
import org.springblade.core.redis.cache.BladeRedis;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * Logins from campus apps and school platforms against stubs/CampusAppServer.java: each
 * ends with a platform token from blade-auth in the redirect, or a one-time key for /v1/sso/ssoLogin.
 */
class CampusLoginTest extends ThirdpartTestBase {

	static final String CAMPUS = "http://127.0.0.1:18190";
	/**
	 * The campus server redirects back to this host. MockMvc serves any host, so follow can replay
	 * these URLs, but browsing over the real port needs APP replaced by app().
	 */
	static final String APP = "http://thirdpart.test";
	/**
	 * Only the start of this URL is compared, because the error detail follows it.
	 */
	static final String ERROR_PAGE = "https://app.school.test/#/pages/general/login/error";

	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Autowired
	private BladeRedis bladeRedis;

	@Autowired
	private RedisTemplate<String, Object> redisTemplate;

	/**
	 * The AES key and IV are read as UTF-8 bytes, so their lengths must suit AES: 16, 24 or 32
	 * bytes for the key and 16 for the IV.
	 */
	@Value("${aes.yunjing.encode.key}")
	private String yunjingKey;

	@Value("${aes.yunjing.encode.iv}")
	private String yunjingIv;

	/** GETs a stand-in page as a browser, without following its redirect; answers Location (and Set-Cookie after a tab). */
	private static String browse(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setInstanceFollowRedirects(false);
		// The page must answer 302, or the test fails here.
		assertEquals(302, connection.getResponseCode(), url);
		String cookie = connection.getHeaderField("Set-Cookie");
		// Only the name=value part of Set-Cookie is kept, after a tab, so callers split on the tab
		// to get both.
		return connection.getHeaderField("Location") + (cookie == null ? "" : "\t" + cookie.split(";")[0]);
	}

	/** the app opens this service's page with its one-time credential for the user */
	private static String launch(String system, String user, String path) throws Exception {
		// The redirect target is URL-encoded so that its own query, such as targetUrl, stays one
		// parameter.
		return browse(CAMPUS + "/" + system + "/launch?user=" + user + "&redirect=" + URLEncoder.encode(APP + path, "UTF-8"));
	}

	private MockHttpServletResponse open(MockHttpServletRequestBuilder request) throws Exception {
		return mvc.perform(request).andReturn().getResponse();
	}

	/** this service's answer to a page the browser was sent to: where it redirects next */
	private String follow(String location) throws Exception {
		// getRedirectedUrl is null when the answer is not a redirect, which later string calls
		// would reject.
		return open(get(URI.create(location))).getRedirectedUrl();
	}

	/** the account a platform token belongs to, once this service has taken the token */
	private String account(String token) throws Exception {
		mvc.perform(get("/v1/api/userInfo/getCurrentUserAccount").header(AUTH_HEADER, "bearer " + token)).andExpect(jsonPath("$.success").value(true));
		// The token must first be accepted on a protected route. The account is then read from the
		// JWT payload, the second dot-separated part, which is base64url-decoded without checking
		// the signature.
		return JsonPath.read(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8), "$.account");
	}

	private String tokenAfter(String location, String prefix) throws Exception {
		assertTrue(location.startsWith(prefix), location);
		// The token ends at the next & or /, so the prefix "x?auth=" and the URL "x?auth=abc&y=1"
		// give "abc".
		return location.substring(prefix.length()).split("[&/]")[0];
	}

	/** redeems a one-time SSO key as the admin front end does; answers the account */
	private String redeem(String key) throws Exception {
		// The saber client's Basic credentials go with the key, and data.account is the account
		// the key was issued for.
		return JsonPath.read(open(get("/v1/sso/ssoLogin").param("key", key).header("Authorization", CLIENT_BASIC))
			.getContentAsString(), "$.data.account");
	}

	@Test
	void v5AppLoginTrustsStudentNo() throws Exception {
		thirdpartConfig("V5_stuwork", "{\"appTargetUrl\":\"https://app.school.test/v5?from=v5\"}");
		// Only studentNo is sent, with no signature, and auth= is expected after the query that
		// appTargetUrl already has.
		String to = open(get("/v1/openApi/sso/v5/appLogin").param("studentNo", "2024001")).getRedirectedUrl();
		assertEquals("2024001", account(tokenAfter(to, "https://app.school.test/v5?from=v5&auth=")));
		// An unknown student number must end on the error page and get no token.
		assertTrue(open(get("/v1/openApi/sso/v5/appLogin").param("studentNo", "nobody")).getRedirectedUrl().startsWith(ERROR_PAGE));
	}

	@Test
	void v8CardAppTokenIsCheckedOnce() throws Exception {
		thirdpartConfig("V8app", "{\"v8UserInfoApi\":\"" + CAMPUS + "/v8/api/userInfo?token=\",\"appTargetUrl\":\"https://app.school.test/v8?from=v8\"}");
		// page is the service URL that the campus server hands the browser, carrying a one-time
		// token.
		String page = launch("v8", "v8-2024001", "/v1/openApi/sso/v8/appLogin");
		assertEquals("2024001", account(tokenAfter(follow(page), "https://app.school.test/v8?from=v8&auth=")));
		// Replaying the same page must fail because the token is spent; the body then carries the
		// failure text instead of a redirect.
		assertTrue(open(get(URI.create(page))).getContentAsString().contains("获取V8⽤户信息失败"));
	}

	@Test
	void chaoXingCodeBecomesToken() throws Exception {
		thirdpartConfig("chaoxingCasApp", "{\"client_id\":\"cxapp0001\",\"client_secret\":\"cxsecret0123456789\",\"repair_app_url\":\"https://app.school.test/repair?auth=\",\"redirect_url\":\"" + APP + "/v1/openApi/chaoxing/redirect\"}");
		String page = launch("chaoxing", "cx2024001", "/v1/openApi/chaoxing/redirect?state=s1");
		assertEquals("2024001", account(tokenAfter(follow(page), "https://app.school.test/repair?auth=")));
		// The user's access token is also cached in Redis under a key that ends in the account.
		assertTrue(bladeRedis.exists("chaoxing:accessToken:2024001"));
		// The second follow replays the same code, and the failure text comes back URL-encoded in
		// the redirect, so it is decoded first.
		assertTrue(URLDecoder.decode(follow(page), "UTF-8").contains("获取超星用户token失败"));
	}

	@Test
	void jinzhiIceCookieIsCheckedThroughIdentityServer() throws Exception {
		thirdpartConfig("ice", "{\"saber_cas_login_url\":\"https://admin.school.test/#/sso\"}");
		String self = "https://portal.school.test/api/drarara-thirdpart/v1/openApi/ice/";
		// With no session cookie, the route sends the browser to the identity server, and goto is
		// built from the portal address rather than the test host.
		String login = open(get("/v1/openApi/ice/login")).getRedirectedUrl();
		assertEquals(CAMPUS + "/ice/login?goto=" + URLEncoder.encode(self + "login", "UTF-8"), login);
		// login_hint picks the user on the campus server, and the split yields the return URL and
		// the session cookie.
		String[] back = browse(login + "&login_hint=ice-t1001").split("\t");
		assertEquals(self + "login", back[0]);
		Cookie sso = new Cookie("iPlanetDirectoryPro", back[1].substring("iPlanetDirectoryPro=".length()));
		// The issued cookie sent back to the login route must lead to a redirect that carries a
		// security value.
		String redirect = open(get("/v1/openApi/ice/login").cookie(sso)).getRedirectedUrl();
		assertTrue(redirect.startsWith(self + "redirect?security="), redirect);
		// The security value is exchanged for a one-time key in the admin page URL, and redeeming
		// that key must give T1001.
		String saber = open(get("/v1/openApi/ice/redirect").param("security", queryParam(redirect, "security"))).getRedirectedUrl();
		assertEquals("T1001", redeem(queryParam(saber, "key")));
		// over the real port: the page address keeps its "&" (blade.xss.skip-url)
		String target = location(app() + "/v1/openApi/ice/login?targetUrl=" + enc("https://app.school.test/h5?a=1&auth="), "Cookie", "iPlanetDirectoryPro=" + sso.getValue());
		// targetUrl ends in auth=, so the token is appended straight after it.
		assertEquals("T1001", account(tokenAfter(target, "https://app.school.test/h5?a=1&auth=")));
		// a cookie the identity server did not issue: signed out there and back to login
		assertTrue(open(get("/v1/openApi/ice/login").cookie(new Cookie("iPlanetDirectoryPro", "forged"))).getRedirectedUrl()
			.startsWith(CAMPUS + "/ice/logout?goto="));
	}

	@Test
	void yunjingCodeIsDecryptedToAccount() throws Exception {
		// The code is built as the route is expected to read it: AES/CBC/PKCS5 with the configured
		// key and IV, then standard Base64.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(yunjingKey.getBytes(StandardCharsets.UTF_8), "AES"),
			new IvParameterSpec(yunjingIv.getBytes(StandardCharsets.UTF_8)));
		String code = Base64.getEncoder().encodeToString(cipher.doFinal("2024001".getBytes(StandardCharsets.UTF_8)));
		// No config row is written first.
		String to = open(get("/v1/openApi/yunjing/repairLogin").param("code", code)).getRedirectedUrl();
		assertEquals("2024001", account(tokenAfter(to, "https://app.school.test/?auth=")));
		// The token sits between ?auth= and the hash route, and tokenAfter cuts it off at the
		// first slash of /#/pages.
		assertTrue(to.endsWith("/#/pages/general/home/home"), to);
	}

	@Test
	void cipOaTicketIsCheckedOnce() throws Exception {
		thirdpartConfig("cip_app", "{\"oraurl\":\"" + CAMPUS + "/cipoa/\",\"target_url\":\"https://oa.school.test/dorm?token=\",\"saber_login_url\":\"https://admin.school.test/#/login\",\"saber_cas_login_url\":\"https://admin.school.test/#/sso\"}");
		String page = launch("cipoa", "oa-t1001", "/v1/openApi/sso/cipoa/login");
		// to carries the OA target with the token and also a security value for the admin login.
		String to = follow(page);
		assertEquals("T1001", account(tokenAfter(to, "https://oa.school.test/dorm?token=")));
		// Exchanging the security value must yield an admin key for the same account.
		String saber = open(get("/v1/openApi/sso/cipoa/redirectUrl").param("security", queryParam(to, "security"))).getRedirectedUrl();
		assertEquals("T1001", redeem(queryParam(saber, "key")));
		// Replaying the ticket must send the browser to the plain saber_login_url instead.
		assertEquals("https://admin.school.test/#/login", follow(page));
	}

	@Test
	void chinaTelecomAccessTokenGivesStaffCode() throws Exception {
		thirdpartConfig("chaindx", "{\"userinfo_url\":\"" + CAMPUS + "/chaindx/userinfo\",\"redirect_url\":\"https://app.school.test/dx\",\"service_code\":\"dorm\"}");
		String to = follow(launch("chaindx", "dx-2024001", "/v1/openApi/chaindx/login"));
		// The service_code from the config appears as service=dorm before auth in the target.
		assertEquals("2024001", account(tokenAfter(to, "https://app.school.test/dx?service=dorm&auth=")));
	}

	@Test
	void smartCampusTokenIsCheckedWithClientToken() throws Exception {
		thirdpartConfig("smartCampus", "{\"redirect_url\":\"https://app.school.test/ysxx?auth=\",\"smart_campus_url\":\"" + CAMPUS + "/smartcampus\",\"client_id\":\"ysxx-thirdpart\",\"client_secret\":\"ysxxsecret0123456789\"}");
		// With client_id and client_secret configured, the launch must end in a token for the same
		// student.
		String to = follow(launch("smartcampus", "ys-2024001", "/v1/openApi/ysxx/smartCampus/redirect"));
		assertEquals("2024001", account(tokenAfter(to, "https://app.school.test/ysxx?auth=")));
	}

	@Test
	void wuxiNanyangOpenIdBindingAndServiceHallLogin() throws Exception {
		thirdpartConfig("wxny", "{\"dorm_app_url\":\"https://app.school.test/wxny?auth=\",\"dorm_app_login_url\":\"https://app.school.test/wxny/bind?from=app\",\"saber_cas_login_url\":\"https://admin.school.test/#/sso\",\"scheme\":\"https\",\"server_name\":\"portal.school.test\",\"check_url\":\"" + CAMPUS + "/wxny/check\"}");
		// A random openId keeps runs apart, and the binding row is deleted once the checks are
		// done.
		String openId = "wxny-" + UUID.randomUUID();
		// An unbound openId goes to dorm_app_login_url with openid appended.
		assertEquals("https://app.school.test/wxny/bind?from=app&openid=" + openId,
			open(get("/v1/openApi/wxnyapp/redirect").param("openid", openId)).getRedirectedUrl());
		// the app saves the binding after the user signs in
		String binding = "{\"userId\":\"1500000000000000001\",\"account\":\"2024001\",\"openId\":\"" + openId + "\"}";
		// Saving a binding without a platform token must fail.
		mvc.perform(post("/v1/openApi/wxnyapp/saveOpenid").contentType(MediaType.APPLICATION_JSON).content(binding))
			.andExpect(jsonPath("$.success").value(false));
		String signedIn = userToken("2024001", "student123");

		mvc.perform(post("/v1/openApi/wxnyapp/saveOpenid").header(AUTH_HEADER, signedIn).contentType(MediaType.APPLICATION_JSON).content(binding))
			.andExpect(jsonPath("$.success").value(true));
		// Saving the same binding a second time must be refused with the already-bound message.
		mvc.perform(post("/v1/openApi/wxnyapp/saveOpenid").header(AUTH_HEADER, signedIn).contentType(MediaType.APPLICATION_JSON).content(binding))
			.andExpect(jsonPath("$.msg").value("用户openId已绑定"));

		// Once bound, the same openId logs straight in as 2024001.
		String in = open(get("/v1/openApi/wxnyapp/redirect").param("openid", openId)).getRedirectedUrl();
		assertEquals("2024001", account(tokenAfter(in, "https://app.school.test/wxny?auth=")));
		// The row is removed by hand because nothing rolls back the save.
		jdbcTemplate.update("delete from thirdpart_wx_user where open_id = ?", openId);

		// the service hall's token; a target on another site falls back to this service's own page
		String to = follow(launch("wxny", "wx-2024001", "/v1/openApi/wxnyapp/login?targetUrl=https://evil.test/x"));
		assertEquals("2024001", account(queryParam(to, "token")));
		// The off-site target was replaced by this service's redirectUrl page, built from the
		// configured scheme and server_name.
		assertTrue(to.startsWith("https://portal.school.test/v1/openApi/wxnyapp/redirectUrl?t="), to);
		// The security value becomes a one-time admin key for the same account.
		String saber = open(get("/v1/openApi/wxnyapp/redirectUrl").param("security", queryParam(to, "security"))).getRedirectedUrl();
		assertEquals("2024001", redeem(queryParam(saber, "key")));
		// a page of this site with two parameters, over the real port: its "&" is kept (blade.xss.skip-url)
		String page = launch("wxny", "wx-2024001", "/v1/openApi/wxnyapp/login?targetUrl=" + enc("https://portal.school.test/p?a=1&b=2&token="));
		// Over the real port the target keeps both a and b, and the JWT starts right after token=.
		assertTrue(browse(page.replace(APP, app())).startsWith("https://portal.school.test/p?a=1&b=2&token=ey"));
	}

	@Test
	void chengduReqKeyIsValidatedWithServiceToken() throws Exception {
		thirdpartConfig("cdgyxy", "{\"dorm_app_url\":\"https://app.school.test/cdgy?auth=\",\"cdgydx_url\":\"" + CAMPUS + "/cdgyxy\",\"user\":\"dorm-thirdpart\",\"pass\":\"CdgyPass0123\"}");
		// The Redis entry for this route is deleted so that no value from an earlier run is
		// reused.
		bladeRedis.del("cdgyxyapp_redirect");
		String page = launch("cdgyxy", "cd-2024001", "/v1/openApi/cdgyxyapp/redirect");
		assertEquals("2024001", account(tokenAfter(follow(page), "https://app.school.test/cdgy?auth=")));
		// Replaying the reqKey must fail with the invalid-key message.
		assertTrue(URLDecoder.decode(follow(page), "UTF-8").contains("获取用户身份失败！reqKey无效"));
		// A user known to the campus server but absent here must be refused, with G9999 named in
		// the message.
		assertTrue(URLDecoder.decode(follow(launch("cdgyxy", "cd-ghost", "/v1/openApi/cdgyxyapp/redirect")), "UTF-8")
			.contains("用户G9999在本系统中不存在"));
	}

	@Test
	void henanAppLoginKeepsItsParameterForTimeOut() throws Exception {
		thirdpartConfig("hnzyjsxy", "{\"dorm_app_url\":\"https://app.school.test/hn?auth=\",\"req_key\":\"stuNo\",\"req_other\":\"sign\",\"time_out_minutes\":\"5\"}");
		// This is a POST with the parameters named by req_key and req_other.
		String to = open(post("/v1/openApi/hnzyjsxyapp/redirect").param("stuNo", "2024001").param("sign", "abc")).getRedirectedUrl();
		assertEquals("2024001", account(tokenAfter(to, "https://app.school.test/hn?auth=")));
		// The req_other value is stored under a key that ends in the student number.
		assertEquals("abc", bladeRedis.get("hnzyjsxy_stu_2024001"));
		long ttl = redisTemplate.getExpire("hnzyjsxy_stu_2024001");
		// time_out_minutes of 5 means 300 seconds, and the range (290, 300] allows for time spent
		// since the write.
		assertTrue(ttl > 290 && ttl <= 300, "ttl " + ttl);
		// A GET without the sign parameter must fail.
		assertTrue(URLDecoder.decode(open(get("/v1/openApi/hnzyjsxyapp/redirect").param("stuNo", "2024001")).getRedirectedUrl(), "UTF-8")
			.contains("未获取到河南职业技术学院APP请求参数"));
	}

	@Test
	void yibanAsksForGrantThenLogsIn() throws Exception {
		thirdpartConfig("yb", "{\"app_id\":\"ybapp00000000001\",\"app_secret\":\"ybsecret0123456789abcdef01234567\",\"redirect_uri\":\"" + APP + "/v1/openApi/yiban/getUserInfo\",\"address\":\"https://app.school.test/yb\",\"service_code\":\"dorm\",\"rerz_url\":\"https://app.school.test/yb/granted\"}");
		// Grants held by the campus server are cleared, so the user starts ungranted.
		call("DELETE", CAMPUS + "/yiban/stub/grants");
		// The first call has no code, so it redirects to the authorize page with the configured
		// app_id.
		String authorize = open(get("/v1/openApi/yiban/getUserInfo")).getRedirectedUrl();
		assertTrue(authorize.startsWith("https://openapi.yiban.cn/oauth/authorize?client_id=ybapp00000000001&redirect_uri=" + APP), authorize);
		// An ungranted user's code is answered with the grant page, whose redirect_uri is
		// rerz_url.
		String grant = follow(browse(authorize + "&login_hint=yb-2024001"));
		assertEquals("https://oauth.yiban.cn/code/html?client_id=ybapp00000000001&redirect_uri=https://app.school.test/yb/granted&state=STATE", grant);
		assertEquals("https://app.school.test/yb/granted?state=STATE", browse(grant + "&login_hint=yb-2024001"));
		// After the grant, the same flow ends at address with service=dorm before auth.
		String in = follow(browse(open(get("/v1/openApi/yiban/getUserInfo")).getRedirectedUrl() + "&login_hint=yb-2024001"));
		assertEquals("2024001", account(tokenAfter(in, "https://app.school.test/yb?service=dorm&auth=")));
	}

	@Test
	void zhongZhiPortalUkBecomesSsoKey() throws Exception {
		thirdpartConfig("zhongzhi", "{\"appId\":\"zz-app-0001\",\"secretId\":\"zzsecret0123456789\",\"redirect_url\":\"" + APP + "/v1/openApi/zhongzhi/login\",\"server_url\":\"" + CAMPUS + "/zhongzhi\",\"saber_secret\":\"" + CLIENT_BASIC + "\",\"saber_url\":\"https://admin.school.test/#/sso\"}");
		// The first visit goes to the portal callback with the configured appId.
		String portal = open(get("/v1/openApi/zhongzhi/login")).getRedirectedUrl();
		assertTrue(portal.startsWith(CAMPUS + "/zhongzhi/sd-open-platform/callback?appid=zz-app-0001&redirect_uri="), portal);
		String back = browse(portal + "&login_hint=zz-t1001");
		// The portal's return becomes a one-time admin key for T1001.
		assertEquals("T1001", redeem(queryParam(follow(back), "key")));
		// Replaying the same return URL must fail with the error code in the page body.
		assertTrue(open(get(URI.create(back))).getContentAsString().contains("errorCode: 40001"));
	}

	@Test
	void todayCampusCodeBecomesPortalIdToken() throws Exception {
		thirdpartConfig("jrxy", "{\"client_id\":\"jrxy-client-0001\",\"client_secret\":\"jrxysecret0123456789\",\"redirect_uri\":\"" + APP + "/v1/openApi/todayCampus/redirectUrl\"}");
		// The cached client access token is deleted so the flow must fetch a new one.
		bladeRedis.del("poa:thirdpart:access_token");
		String authorize = open(get("/v1/openApi/todayCampus/authorize").param("state", "s25")).getRedirectedUrl();
		assertTrue(authorize.startsWith("https://api.campushoy.com/connect/oauth2/authorize?response_type=code&client_id=jrxy-client-0001"), authorize);
		String back = browse(authorize + "&login_hint=jr-2024001");
		// The id token is expected right after token= on the H5 app.
		String idToken = tokenAfter(follow(back), "https://app.school.test/?token=");
		// the H5 page exchanges the portal id token for a platform token
		String json = open(get("/v1/openApi/sys/getToken").header("X-Id-Token", idToken)).getContentAsString();
		// data.token must be a platform token for the same student.
		assertEquals("2024001", account(JsonPath.read(json, "$.data.token")));
	}

	@Test
	void todayCampusJsSdkConfigIsAcceptedByTheApp() throws Exception {
		thirdpartConfig("jrxy", "{\"client_id\":\"jrxy-client-0001\",\"client_secret\":\"jrxysecret0123456789\",\"redirect_uri\":\"" + APP + "/v1/openApi/todayCampus/redirectUrl\"}");
		// This runs over the real port so the & in the page URL survives.
		String json = call("GET", app() + "/v1/openApi/todayCampus/jssdk/config?url=" + enc("https://app.school.test/h5?a=1&b=2#/home"));
		// The page URL is rebuilt without #/home, so the signature must cover only the part before
		// the fragment.
		String verify = call("GET", "https://api.campushoy.com/jssdk/verify?client_id=" + JsonPath.read(json, "$.data.client_id")
			+ "&url=" + URLEncoder.encode("https://app.school.test/h5?a=1&b=2", "UTF-8") + "&noncestr=" + JsonPath.read(json, "$.data.noncestr")
			+ "&timestamp=" + JsonPath.read(json, "$.data.timestamp") + "&signature=" + JsonPath.read(json, "$.data.signature"));
		assertEquals("config:ok", JsonPath.read(verify, "$.errmsg"), verify);
	}
}
