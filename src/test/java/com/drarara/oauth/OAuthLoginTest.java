/*
 * Drives each provider's login the way a browser would, one redirect at a time with hop, asserting
 * on each Location and then reading the account from the final platform token with accountOf or
 * from the one-time key with accountOfKey. Most tests first write the provider's config row with
 * thirdpartConfig so its addresses point at the server at STUB or back at the app's real port.
 * Most tests end by replaying a used code, state or token and expecting that provider's error
 * text, showing each is accepted once. The shdz test installs a JVM-wide CookieManager for its web
 * login and clears it in finally, so later hops send no cookies.
 */
package com.drarara.oauth;

import org.junit.jupiter.api.Test;

import java.net.CookieHandler;
import java.net.CookieManager;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

/**
 * generic OAuth2, NCWL, FuStar, Sxsf, Xnnu, Shdz: each login ends with a
 * platform token (in the redirect, or under a one-time key) for the user the provider reported.
 */
class OAuthLoginTest extends OAuthTestBase {

	@Test
	void genericOauthCodeBecomesTokenOnce() throws Exception {
		// The words appId, returnUrl, appSecret, parameterCode and accessToken inside these
		// addresses are left for the app to fill in; return_url points at the app's own redirect
		// route so the flow comes back to it.
		thirdpartConfig("oauth", "{\"return_url\":\"" + app() + "/v1/openApi/oauth/redirect\",\"app_id\":\"oauthapp01\",\"app_secret\":\"oauthsecret01\","
			+ "\"get_oauth_url\":\"" + STUB + "/oauth/authorize?appid=appId&redirect_uri=returnUrl\","
			+ "\"get_access_token_url\":\"" + STUB + "/oauth/token?appid=appId&secret=appSecret\","
			+ "\"get_user_info_url\":\"" + STUB + "/oauth/user?code=parameterCode&access_token=accessToken\"}");
		// The final page travels URL-encoded in url; login answers with a redirect to the
		// configured authorize address.
		String authorize = hop(app() + "/v1/openApi/oauth/login?url=" + enc("https://app.school.test/home"));
		String back = hop(authorize);
		// The authorize hop sends the browser back to the app with a code, and the final page is
		// still carried in url.
		assertThat(back, startsWith(app() + "/v1/openApi/oauth/redirect?url=https://app.school.test/home&code="));
		// Redeeming the code sends the browser on to the final page with the platform token in
		// auth and the configured app_id in appId.
		String target = hop(back);
		assertThat(target, startsWith("https://app.school.test/home?auth="));
		assertEquals("oauthapp01", queryParam(target, "appId"));
		assertEquals("2024001", accountOf(queryParam(target, "auth")));
		// Replaying the same redirect, whose code is now used, yields the user-info error text
		// instead of a token.
		assertEquals("解析用户信息异常", hop(back));
	}

	@Test
	void ncwlTokenGivesKeyWithAppClient() throws Exception {
		thirdpartConfig("ncwl_oauth", "{\"get_account_url\":\"" + STUB + "/ncwl/account\",\"resp_url_app\":\"https://app.school.test/ncwl\"}");
		// Deleting the cached token for 2024001 first means the check below sees the token written
		// by this login, not one left by an earlier run.
		bladeRedis.del("BladeX-AccessToken::2024001");
		// type=app inside the redirect target is what leads to resp_url_app as the final page.
		String open = hop(STUB + "/ncwl/authorize?redirect_uri=" + enc(app() + "/v1/openApi/oauth/ngwllogin?type=app"));
		String target = hop(open);
		assertThat(target, startsWith("https://app.school.test/ncwl?key=ncwlOauth"));
		assertEquals("2024001", accountOfKey(queryParam(target, "key")));
		// Besides the one-time key, the login stores the platform token under BladeX-AccessToken::
		// plus the account.
		assertEquals("2024001", accountOf((String) bladeRedis.get("BladeX-AccessToken::2024001")));
		// A token the server at STUB never issued yields no account, so the page shows the
		// third-party account error.
		assertThat(hop(app() + "/v1/openApi/oauth/ngwllogin?type=app&token=forged"), containsString("合作院校第三方账户获取异常"));
	}

	@Test
	void fuStarAppLoginThroughGateway() throws Exception {
		// No config row is written for this flow; the authorize address asserted below already
		// carries its app id.
		String authorize = hop(app() + "/v1/openApi/oauth/fustar/appLogin");
		assertThat(authorize, startsWith("https://org.app.university.example/openplatform/oauth3/authorize?appId=YOUR_MOBILE_APP_ID&"));
		String back = hop(authorize);
		// The authorize hop returns state 1234 along with the code.
		assertEquals("1234", queryParam(back, "state"));
		// the school's gateway serves this app under /api/drarara-thirdpart
		back = back.replace("https://stuworkapp.university.example/api/drarara-thirdpart", app());
		String target = hop(back);
		assertThat(target, startsWith("https://stuworkapp.university.example/#/pages/stuwork/teacher/searchStudent/index?auth="));
		assertEquals("2024001", accountOf(queryParam(target, "auth")));
		// The code already redeemed above, sent to the appRedirect route instead, is refused with
		// the invalid-code message.
		assertEquals("移动端OAuth认证 getAccessToken 结果 code无效", hop(back.replace("/appLogin?", "/appRedirect?")));
	}

	@Test
	void sxsfCampusCodeBecomesDormToken() throws Exception {
		thirdpartConfig("sxsf", "{\"dorm_app_url\":\"https://dorm.school.test/#/login?token=\",\"req_key\":\"code\",\"req_other\":\"state\","
			+ "\"appid\":\"sxsfapp01\",\"appsecret\":\"sxsfsecret01\"}");
		// The flow starts directly at the campus authorize address, which answers with a redirect
		// back to the app carrying a code.
		String back = hop("https://mp.campus.example/uc/api/oauth/authorize?appid=sxsfapp01&redirect_uri="
			+ enc(app() + "/v1/openApi/oauth/sxsfapp/redirect"));
		String target = hop(back);
		assertThat(target, startsWith("https://dorm.school.test/#/login?token="));
		// The token follows token= inside a fragment-style address, so it is cut out with
		// substring (6 is the length of "token=") rather than read with queryParam.
		assertEquals("2024001", accountOf(target.substring(target.indexOf("token=") + 6)));
		// Replaying the used redirect sends the browser to the general login error page instead of
		// the dorm page.
		assertThat(hop(back), startsWith("https://app.school.test/#/pages/general/login/error?"));
	}

	@Test
	void xnnuWebLoginGivesKeyAndAppLoginGivesToken() throws Exception {
		String login = app() + "/v1/openApi/xnnuOauth/login";
		thirdpartConfig("xnnu_oauth", "{\"grant_type\":\"authorization_code\",\"app_code\":\"xnnuapp\",\"app_secret\":\"xnnuappsecret\","
			+ "\"app_code_web\":\"xnnuweb\",\"app_secret_web\":\"xnnuwebsecret\",\"redirect_url\":\"" + login + "\","
			+ "\"get_access_token_url\":\"" + STUB + "/xnnu/token\",\"saber_url\":\"https://app.school.test/sso\",\"web_url\":\"https://web.school.test/sso\","
			+ "\"login_url\":\"" + STUB + "/xnnu/authorize?app_code=xnnuweb&redirect_url=" + enc(login + "?type=web") + "\","
			+ "\"web_secret\":\"" + CLIENT_BASIC + "\",\"saber_secret\":\"" + CLIENT_BASIC + "\"}");
		// Three hops: login sends the browser to login_url, the authorize hop returns to login
		// with type=web and a code, and that hop ends at web_url with a key.
		String target = hop(hop(hop(login)));
		assertThat(target, startsWith("https://web.school.test/sso?key=xnnuOauth"));
		assertEquals("T1001", accountOfKey(queryParam(target, "key")));

		// For the app login the code is taken straight from the authorize redirect and handed to
		// appLogin.
		String code = queryParam(hop(STUB + "/xnnu/authorize?app_code=xnnuapp&redirect_url=" + enc(login)), "code");
		target = hop(app() + "/v1/openApi/xnnuOauth/appLogin?code=" + code + "&url=" + enc("https://app.school.test/home?a=1&b=2"));
		// The url already has a query (a=1&b=2), so the token is appended with "&" and both
		// original params survive.
		assertThat(target, startsWith("https://app.school.test/home?a=1&b=2&token="));
		assertEquals("T1001", accountOf(queryParam(target, "token")));
		// a spent code gives no account
		assertEquals("获取用户工号失败", hop(app() + "/v1/openApi/xnnuOauth/appLogin?code=" + code + "&url=" + enc("https://app.school.test/home")));
	}


	@Test
	void shdzWebAndWeChatLoginsAndLogouts() throws Exception {
		String base = app() + "/v1/openApi/shdzOauth/";
		thirdpartConfig("shdz_oauth", "{\"grant_type\":\"authorization_code\",\"client_id\":\"shdzapp\",\"secret\":\"shdzappsecret\","
			+ "\"client_id_web\":\"shdzweb\",\"secret_web\":\"shdzwebsecret\",\"get_access_token_url\":\"" + STUB + "/shdz/token\","
			+ "\"get_user_info_url\":\"" + STUB + "/shdz/userinfo\",\"redirect_uri\":\"" + base + "login\",\"authorize_url\":\"" + STUB + "/shdz/authorize\","
			+ "\"web_secret\":\"" + CLIENT_BASIC + "\",\"saber_secret\":\"" + CLIENT_BASIC + "\",\"saber_url\":\"https://app.school.test/sso\","
			+ "\"web_url\":\"https://web.school.test/sso\",\"portal_home_url\":\"https://portal.school.test/\",\"app_portal_home_url\":\"https://portal.school.test/app\","
			+ "\"client_id_app_stuwork\":\"wx1234567890abcdef\",\"secret_app_stuwork\":\"mpsecret0123456789abcdef01234567\","
			+ "\"app_url_stuwork\":\"https://app.school.test/stuwork\",\"app_secret_stuwork\":\"" + CLIENT_BASIC + "\","
			+ "\"app_put_token_url\":\"" + STUB + "/shdz/app/token\",\"app_auth_openid_url\":\"" + STUB + "/shdz/app/auth\","
			+ "\"app_put_user_info_url\":\"" + STUB + "/shdz/app/userinfo\",\"domain\":\"" + base + "appLogin/\"}");
		// the browser keeps its session cookie: the state sent out is checked on the way back, once
		String target;
		// HttpURLConnection only keeps cookies when a default CookieHandler is set, and the app
		// checks the returned state against the browser's session.
		CookieHandler.setDefault(new CookieManager());
		try {
			// Two hops: login to the authorize address, then back to login carrying a code and a
			// state.
			String back = hop(hop(base + "login?type=web"));
			// The state is a per-session value, not the fixed key prefix.
			assertNotEquals("shdzOauth", queryParam(back, "state"));
			target = hop(back);

			assertThat(target, startsWith("https://web.school.test/sso?key=shdzOauth"));
			assertEquals("T1001", accountOfKey(queryParam(target, "key")));
			// The same redirect again fails the state check, since the state was consumed by the
			// first return.
			assertEquals("state校验失败", hop(back));
		} finally {
			// Resetting to null keeps cookies out of every later hop in this JVM.
			CookieHandler.setDefault(null);
		}

		String weChat = hop(base + "appLogin/stuwork");
		// The authorize address carries client_id_app_stuwork as appid, so appLogin/stuwork
		// selects the stuwork settings.
		assertThat(weChat, startsWith("https://open.weixin.qq.com/connect/oauth2/authorize?appid=wx1234567890abcdef&"));
		// Four more hops through the authorize and app-side endpoints end at app_url_stuwork with
		// a one-time key.
		target = hop(hop(hop(hop(weChat))));
		assertThat(target, startsWith("https://app.school.test/stuwork?key=shdzOauth"));
		assertEquals("2024001", accountOfKey(queryParam(target, "key")));

		// logout and appLogout redirect to portal_home_url and app_portal_home_url respectively.
		assertEquals("https://portal.school.test/", hop(base + "logout"));
		assertEquals("https://portal.school.test/app", hop(base + "appLogout"));
	}
}
