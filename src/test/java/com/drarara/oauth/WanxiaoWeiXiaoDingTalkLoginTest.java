/*
 * Covers the Perfect Campus, WeiXiao and DingTalk logins by following redirects with hop and
 * reading the account from the resulting token, plus the admin routes for Perfect Campus and
 * DingTalk binding records and the DingTalk JS-API signature. Login tests write their config row
 * first; dingTalkConfig also drops cached DingTalk tokens so they are fetched under the current
 * config. Codes come from the providers' code routes, read as JSON. Admin tests clear their own
 * rows first so totals and first records are fixed.
 */
package com.drarara.oauth;

import cn.hutool.crypto.SecureUtil;
import com.jayway.jsonpath.JsonPath;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.MediaType;

import java.util.Map;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * Perfect Campus login, its binding records, WeiXiao login, DingTalk login with its
 * binding, DingTalk JS-API ticket and signature, DingTalk binding records.
 */
class WanxiaoWeiXiaoDingTalkLoginTest extends OAuthTestBase {

	/**
	 * The DingTalk app key, used in the config row, in the names of the cached token and ticket
	 * keys, and when asking for a code.
	 */
	static final String DT_APP = "dingthirdpart0appkey01";

	@Autowired
	private StringRedisTemplate redis;

	@Test
	@ExtendWith(OutputCaptureExtension.class)
	void perfectCampusCodeBecomesRepairToken(CapturedOutput output) throws Exception {
		String redirect = app() + "/v1/openApi/wmxy/redirect";
		thirdpartConfig("wmxy", "{\"repair_app_url\":\"https://repair.school.test/#/?token=\",\"client_id\":\"wmxy_thirdpart_01\","
			+ "\"client_secret\":\"wmxyClientSecret0123456789abcdef\",\"redirect_url\":\"" + redirect + "\"}");
		// The code is read from the JSON body of the code route for account T1001, with redirect
		// as the registered address.
		String code = JsonPath.read(hop("https://open.17wanxiao.com/stub/wanxiao/code?client_id=wmxy_thirdpart_01&account=T1001&redirect_uri="
			+ enc(redirect)), "$.code");
		// state is sent with the code; the browser lands on repair_app_url with the token
		// appended.
		String target = hop(redirect + "?code=" + code + "&state=s");
		assertThat(target, startsWith("https://repair.school.test/#/?token="));
		assertEquals("T1001", accountOf(target.substring(target.indexOf("token=") + 6)));
		// the token goes to the repair page only, not into the log
		assertFalse(output.getAll().contains(target.substring(target.indexOf("token=") + 6)));
		// The same code again, now without state, gets the token-failure message rather than a
		// second token.
		assertEquals("获取用户 token 失败", hop(redirect + "?code=" + code));
	}

	@Test
	void wanxiaoUserRecordsAreKept() throws Exception {
		// Clearing this open_id first lets the page and detail calls below expect exactly one
		// record.
		jdbcTemplate.update("delete from thirdpart_wanxiao_user where open_id = ?", "wx-open-s35");
		mvc.perform(post("/wanxiaouser/submit").header(AUTH_HEADER, adminToken()).contentType(MediaType.APPLICATION_JSON)
				.content("{\"openId\":\"wx-open-s35\",\"account\":\"2024001\"}"))
			.andExpect(jsonPath("$.success").value(true));
		// queryKey matches part of the open_id, and page finds the record by it.
		mvc.perform(get("/wanxiaouser/page").param("queryKey", "open-s35").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data.total").value(1))
			.andExpect(jsonPath("$.data.records[0].account").value("2024001"));
		String id = JsonPath.read(mvc.perform(get("/wanxiaouser/detail").param("openId", "wx-open-s35").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data.account").value("2024001")).andReturn().getResponse().getContentAsString(), "$.data.id");
		// removing a record leaves the other keys in Redis, such as a pending sign-on key
		redis.opsForValue().set("sso-s35", "2024001");
		// remove takes the row id, read from detail, as the ids request param.
		mvc.perform(post("/wanxiaouser/remove").param("ids", id).header(AUTH_HEADER, adminToken())).andExpect(jsonPath("$.success").value(true));
		assertEquals("2024001", redis.opsForValue().get("sso-s35"));
		redis.delete("sso-s35");
	}

	@Test
	void weiXiaoAuthorizeAndRedirectGiveToken() throws Exception {
		String redirect = app() + "/v1/openApi/weixiao/redirect";
		thirdpartConfig("weixiao", "{\"app_key\":\"wxk0thirdpart00001\",\"app_secret\":\"WeiXiaoSecret0123456789abcdef01\",\"grant_type\":\"authorization_code\","
			+ "\"scope\":\"snsapi_base\",\"ocode\":\"1000001\",\"redirect_uri\":\"" + redirect + "\",\"state\":\"wx\","
			+ "\"return_url\":\"https://app.school.test/wx\",\"appId\":\"wxapp\"}");
		// Two hops: authorize to the provider, and back to the app's redirect route carrying
		// wxcode.
		String back = hop(hop(app() + "/v1/openApi/weixiao/authorize"));
		assertThat(back, startsWith(redirect + "?wxcode="));
		String target = hop(back);
		// The final page is return_url with the token in auth and the configured appId alongside.
		assertThat(target, startsWith("https://app.school.test/wx?auth="));
		assertEquals("wxapp", queryParam(target, "appId"));
		assertEquals("2024001", accountOf(queryParam(target, "auth")));
	}

	@Test
	void dingTalkLoginBindsUserAndKeepsRedirectInsideSite() throws Exception {
		// Deleting the binding first makes this login create it anew, so the query below finds
		// exactly one row.
		jdbcTemplate.update("delete from thirdpart_ding_talk_user where agent_id = ? and account = ?", "2801000001", "T1001");
		dingTalkConfig();
		// Each login below asks for its own code.
		String target = hop(app() + "/v1/openApi/dingding/login?code=" + dingCode());
		assertThat(target, startsWith("https://app.school.test/dd?token="));
		assertEquals("T1001", accountOf(queryParam(target, "token")));
		assertEquals("T1001", jdbcTemplate.queryForObject("select ding_talk_user_id from thirdpart_ding_talk_user where agent_id = ? and account = ? and is_deleted = 0",
			String.class, "2801000001", "T1001"));

		// A redirect_url on another host is ignored and the browser lands on the configured
		// redirect_url.
		assertThat(hop(app() + "/v1/openApi/dingding/login?code=" + dingCode() + "&redirect_url=" + enc("https://evil.test/?t=")),
			startsWith("https://app.school.test/dd?token="));
		// A relative redirect_url is joined to the app's own address, and the token is appended
		// right after t= (JWTs begin with ey).
		assertThat(hop(app() + "/v1/openApi/dingding/login?code=" + dingCode() + "&redirect_url=" + enc("/home?a=1&t=")), startsWith(app() + "/home?a=1&t=ey"));

		// the binding as the admin pages list it
		mvc.perform(get("/dingtalkuser/list").param("account", "T1001").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data.total").value(1))
			.andExpect(jsonPath("$.data.records[0].dingTalkUserId").value("T1001"));
		mvc.perform(get("/dingtalkuser/detail").param("account", "T1001").param("agentId", "2801000001").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data.dingTalkUserId").value("T1001"));
	}

	@Test
	void dingTalkJsApiParamsAreSignedWithTicket() throws Exception {
		dingTalkConfig();
		// The ticket is fetched first so the test can recompute the signature itself.
		String ticket = JsonPath.read(mvc.perform(get("/v1/openApi/dingding/getJsApiTicket")).andReturn().getResponse().getContentAsString(), "$.data");
		String url = "https://app.school.test/page?a=1&b=2";
		// over the real port, through the servlet path that blade.xss.skip-url matches
		Map<String, String> data = JsonPath.read(call("GET", app() + "/v1/openApi/dingding/getJsApiParams?url=" + enc(url)), "$.data");
		assertEquals("ding5f0a1c2b3d4e5f60", data.get("corpId"));
		// The signature is SHA-1 over jsapi_ticket, noncestr, timestamp and url in that order,
		// using the nonce and time the route answered and the page url as sent.
		assertEquals(SecureUtil.sha1("jsapi_ticket=" + ticket + "&noncestr=" + data.get("nonceStr") + "&timestamp=" + data.get("timeStamp") + "&url=" + url),
			data.get("signature"));
	}

	/** the DingTalk app's config row; the token and ticket cached from an earlier run of the gateway are dropped */
	private void dingTalkConfig() throws Exception {
		// agent_id here is the value the binding rows and the detail call use.
		thirdpartConfig("ding_ding", "{\"agent_id\":\"2801000001\",\"app_key\":\"" + DT_APP + "\",\"app_secret\":\"DtSecret0123456789abcdefABCDEF0123456789abcdefGHIJ\","
			+ "\"redirect_url\":\"https://app.school.test/dd?token=\",\"corp_id\":\"ding5f0a1c2b3d4e5f60\"}");
		// Removing both cached entries makes the next calls fetch a token and ticket under this
		// config.
		bladeRedis.del("dingding:accessToken" + DT_APP);
		bladeRedis.del("dingding:jsapi:ticket" + DT_APP);
	}

	/**
	 * Asks the DingTalk code route for a code for user T1001 of this app key.
	 */
	private static String dingCode() throws Exception {
		return JsonPath.read(hop("https://oapi.dingtalk.com/stub/dingtalk/code?appkey=" + DT_APP + "&userid=T1001"), "$.code");
	}
}
