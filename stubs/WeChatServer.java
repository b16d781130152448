/*
 * Stand-in for WeChat as this service reaches it through WxJava 4.2.0 (and, for the mini program,
 * through a plain HTTP GET): the official-account (mp) API and the mini-program login on
 * api.weixin.qq.com, the OAuth page on open.weixin.qq.com (mp and WeCom), and the WeCom (cp) API on
 * qyapi.weixin.qq.com. One HTTPS port for all three names (the runs map them to 127.0.0.1); the Host
 * header tells mp from cp, which share the /cgi-bin/... paths. A small JDK-only server:
 *   java stubs/WeChatServer.java <port> <keystore.p12> <storepass>
 * api.weixin.qq.com    GET  /cgi-bin/token, /cgi-bin/ticket/getticket, /sns/oauth2/access_token,
 *                           /sns/jscode2session, /cgi-bin/template/get_all_private_template
 *                      POST /cgi-bin/message/template/send, /cgi-bin/message/custom/send,
 *                           /cgi-bin/qrcode/create, /datacube/getusersummary, /datacube/getusercumulate
 * open.weixin.qq.com   GET  /connect/oauth2/authorize: 302 to redirect_uri with code and state; the
 *                           user is login_hint (openid or WeCom userid) or the app's first in the seed
 * qyapi.weixin.qq.com  GET  /cgi-bin/gettoken, /cgi-bin/get_jsapi_ticket, /cgi-bin/ticket/get,
 *                           /cgi-bin/user/getuserinfo;  POST /cgi-bin/message/send
 * any host             GET  /stub/messages (every message sent, filters api, appid, touser),
 *                      DELETE /stub/messages (forget them)
 * Access tokens, tickets and OAuth codes are made at random and kept in memory (7200 s, codes 300 s
 * and single use); errors are WeChat's errcode/errmsg answers with HTTP 200, as WeChat sends them.
 * Data comes from the tab-separated seed files in stubs/wechat/ (or -Dwechat.data=dir), read on
 * every request: apps.tsv, fans.tsv, templates.tsv, corps.tsv, corp_users.tsv.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class WeChatServer {

	static final Path DATA = Paths.get(System.getProperty("wechat.data", "stubs/wechat"));
	static final String MP = "api.weixin.qq.com";
	static final String OPEN = "open.weixin.qq.com";
	static final String CP = "qyapi.weixin.qq.com";
	static final long TOKEN_SECONDS = 7200;
	static final long CODE_SECONDS = 300;
	static final SecureRandom RANDOM = new SecureRandom();

	/** access_token → what it was issued for */
	static final Map<String, Token> TOKENS = new ConcurrentHashMap<>();
	/** access_token + "|" + ticket type → ticket */
	static final Map<String, String> TICKETS = new ConcurrentHashMap<>();
	/** OAuth code → who logged in */
	static final Map<String, Code> CODES = new ConcurrentHashMap<>();
	/** every message sent, as JSON objects, oldest first */
	static final List<Map<String, Object>> MESSAGES = Collections.synchronizedList(new ArrayList<>());
	static final AtomicLong MSG_ID = new AtomicLong(1000);

	/** host + " " + path → handler */
	static final Map<String, Route> ROUTES = new HashMap<>();

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: java stubs/WeChatServer.java <port> <keystore.p12> <storepass>");
			System.exit(2);
		}
		int port = Integer.parseInt(args[0]);
		char[] pass = args[2].toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Paths.get(args[1]))) {
			keys.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		// official account (mp) and mini program, api.weixin.qq.com
		route(MP, "GET", "/cgi-bin/token", WeChatServer::mpToken);
		route(MP, "GET", "/cgi-bin/ticket/getticket", q -> {
			Token token = token(q, "mp");
			String type = q.param("type");
			if (!"jsapi".equals(type) && !"wx_card".equals(type)) {
				throw new Fail(40097, "invalid args: type " + type);
			}
			return ok(map("ticket", ticket(q.param("access_token"), type), "expires_in", TOKEN_SECONDS));
		});
		route(MP, "GET", "/sns/oauth2/access_token", WeChatServer::snsAccessToken);
		route(MP, "GET", "/sns/jscode2session", WeChatServer::jscode2session);
		route(MP, "POST", "/cgi-bin/message/template/send", WeChatServer::templateSend);
		route(MP, "POST", "/cgi-bin/message/custom/send", WeChatServer::customSend);
		route(MP, "POST", "/cgi-bin/qrcode/create", WeChatServer::qrcodeCreate);
		route(MP, "GET", "/cgi-bin/template/get_all_private_template", q -> {
			Token token = token(q, "mp");
			List<Object> list = new ArrayList<>();
			for (String[] row : rows("templates.tsv")) {
				if (row[0].equals(token.app)) {
					// The industry and example fields always come back empty here. WeChat fills
					// them from the template's own settings.
					list.add(map("template_id", row[1], "title", row[2], "primary_industry", "", "deputy_industry", "",
						"content", unescape(row[3]), "example", ""));
				}
			}
			return map("template_list", list);
		});
		route(MP, "POST", "/datacube/getusersummary", q -> datacube(q, false));
		route(MP, "POST", "/datacube/getusercumulate", q -> datacube(q, true));

		// OAuth page, open.weixin.qq.com (WeCom uses it too, with the corp id as appid)
		route(OPEN, "GET", "/connect/oauth2/authorize", WeChatServer::authorize);

		// WeCom (cp), qyapi.weixin.qq.com
		route(CP, "GET", "/cgi-bin/gettoken", WeChatServer::cpToken);
		route(CP, "GET", "/cgi-bin/get_jsapi_ticket", q -> {
			token(q, "cp");
			return ok(map("ticket", ticket(q.param("access_token"), "jsapi"), "expires_in", TOKEN_SECONDS));
		});
		route(CP, "GET", "/cgi-bin/ticket/get", q -> {
			token(q, "cp");
			if (!"agent_config".equals(q.param("type"))) {
				throw new Fail(40097, "invalid args: type " + q.param("type"));
			}
			return ok(map("ticket", ticket(q.param("access_token"), "agent_config"), "expires_in", TOKEN_SECONDS));
		});
		route(CP, "GET", "/cgi-bin/user/getuserinfo", q -> {
			Token token = token(q, "cp");
			Code code = takeCode(q.param("code"), "cp", token.app);
			return ok(map("UserId", code.user, "DeviceId", ""));
		});
		route(CP, "POST", "/cgi-bin/message/send", WeChatServer::cpMessageSend);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", WeChatServer::dispatch);
		server.start();
		System.out.println("WeChatServer listening on " + port + " (https: " + MP + ", " + OPEN + ", " + CP + ")");
	}

	// ---------------------------------------------------------------- tokens and tickets

	/** mp / mini program: GET /cgi-bin/token?grant_type=client_credential&appid=&secret= */
	static Object mpToken(Request q) throws Exception {
		if (!"client_credential".equals(q.param("grant_type"))) {
			throw new Fail(40002, "invalid grant_type");
		}
		String appid = app(q.param("appid"), q.param("secret"));
		return issue("mp", appid, null);
	}

	/** WeCom: GET /cgi-bin/gettoken?corpid=&corpsecret= ; the secret names the app (agentid) */
	static Object cpToken(Request q) throws Exception {
		String corpid = q.param("corpid");
		String secret = q.param("corpsecret");
		if (blank(corpid)) {
			throw new Fail(41002, "corpid missing");
		}
		if (blank(secret)) {
			throw new Fail(41004, "corpsecret missing");
		}
		boolean known = false;
		for (String[] row : rows("corps.tsv")) {
			if (row[0].equals(corpid)) {
				known = true;
				if (row[1].equals(secret)) {
					return ok(issue("cp", corpid, row[2]));
				}
			}
		}
		throw known ? new Fail(40001, "invalid credential: corpsecret") : new Fail(40013, "invalid corpid");
	}

	static Map<String, Object> issue(String kind, String app, String agent) {
		String value = random(48);
		// Each call adds a new token and leaves every earlier one valid until its own expiry. On
		// the official-account API, WeChat retires the previous access_token shortly after a new
		// one is issued.
		TOKENS.put(value, new Token(kind, app, agent, now() + TOKEN_SECONDS));
		return map("access_token", value, "expires_in", TOKEN_SECONDS);
	}

	/** the access_token of the request, issued for this kind of API; else WeChat's error */
	static Token token(Request q, String kind) throws Fail {
		String value = q.param("access_token");
		if (blank(value)) {
			throw new Fail(41001, "access_token missing");
		}
		Token token = TOKENS.get(value);
		if (token == null || !token.kind.equals(kind)) {
			throw new Fail(40001, "invalid credential, access_token is invalid or not latest");
		}
		if (token.expires < now()) {
			throw new Fail(42001, "access_token expired");
		}
		return token;
	}

	static String ticket(String token, String type) {
		// A ticket is keyed by access token and type, and stays in memory as long as the process
		// runs. It therefore outlives the expires_in it is sent with. WeChat's jsapi tickets
		// expire after their stated lifetime.
		return TICKETS.computeIfAbsent(token + "|" + type, k -> random(64));
	}

	/** checks an mp / mini-program appid and secret against apps.tsv */
	static String app(String appid, String secret) throws Exception {
		if (blank(appid)) {
			throw new Fail(41002, "appid missing");
		}
		if (blank(secret)) {
			throw new Fail(41004, "appsecret missing");
		}
		for (String[] row : rows("apps.tsv")) {
			if (row[0].equals(appid)) {
				if (row[1].equals(secret)) {
					return appid;
				}
				throw new Fail(40125, "invalid appsecret");
			}
		}
		throw new Fail(40013, "invalid appid");
	}

	// ---------------------------------------------------------------- OAuth

	/** GET /connect/oauth2/authorize?appid=&redirect_uri=&response_type=code&scope=&state=[&login_hint=] */
	static Object authorize(Request q) throws Exception {
		String appid = q.param("appid");
		String redirect = q.param("redirect_uri");
		String scope = q.param("scope");
		if (blank(appid)) {
			return page(10012, "appid is missing");
		}
		if (blank(redirect)) {
			return page(10011, "redirect_uri is missing");
		}
		if (!"code".equals(q.param("response_type"))) {
			return page(10014, "response_type must be code");
		}
		if (blank(scope)) {
			return page(10010, "scope is missing");
		}
		String kind;
		List<String> users = new ArrayList<>();
		if (known("apps.tsv", appid)) {
			kind = "mp";
			for (String[] row : rows("fans.tsv")) {
				if (row[0].equals(appid)) {
					users.add(row[1]);
				}
			}
			if (!scope.equals("snsapi_base") && !scope.equals("snsapi_userinfo")) {
				return page(10005, "scope not allowed: " + scope);
			}
		} else if (known("corps.tsv", appid)) {
			kind = "cp";
			for (String[] row : rows("corp_users.tsv")) {
				if (row[0].equals(appid)) {
					users.add(row[1]);
				}
			}
			if (!scope.equals("snsapi_base") && !scope.equals("snsapi_userinfo") && !scope.equals("snsapi_privateinfo")) {
				return page(10005, "scope not allowed: " + scope);
			}
		} else {
			return page(40013, "invalid appid");
		}
		String user = q.param("login_hint");
		if (user == null) {
			if (users.isEmpty()) {
				return page(40003, "no user of " + appid + " in the seed to log in");
			}
			user = users.get(0);
		} else if (!users.contains(user)) {
			return page(kind.equals("mp") ? 40003 : 60111, "login_hint " + user + " is not a user of " + appid);
		}
		String code = random(32);
		CODES.put(code, new Code(kind, appid, user, scope, now() + CODE_SECONDS));
		// state goes back as it came (raw), the way the page hands it on
		String state = q.raw.getOrDefault("state", "");
		String fragment = "";
		int hash = redirect.indexOf('#');
		if (hash >= 0) {
			fragment = redirect.substring(hash);
			redirect = redirect.substring(0, hash);
		}
		String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code + "&state=" + state + fragment;
		return new Reply(302, "", location);
	}

	/** an error of the OAuth page: the user would see it in the browser, so it is not a redirect */
	static Reply page(int errcode, String errmsg) {
		// WeChat answers a bad authorize request with an HTML page for the browser. This stub
		// sends the errcode and errmsg as JSON with status 400.
		return new Reply(400, json(map("errcode", errcode, "errmsg", errmsg)), null);
	}

	/** a code of this kind and app, not used and not expired; it is used up here */
	static Code takeCode(String value, String kind, String app) throws Fail {
		if (blank(value)) {
			throw new Fail(41008, "missing code");
		}
		Code code = CODES.remove(value);
		if (code == null || !code.kind.equals(kind) || !code.app.equals(app) || code.expires < now()) {
			throw new Fail(40029, "invalid code");
		}
		return code;
	}

	/** mp: GET /sns/oauth2/access_token?appid=&secret=&code=&grant_type=authorization_code */
	static Object snsAccessToken(Request q) throws Exception {
		String appid = app(q.param("appid"), q.param("secret"));
		if (!"authorization_code".equals(q.param("grant_type"))) {
			throw new Fail(40002, "invalid grant_type");
		}
		Code code = takeCode(q.param("code"), "mp", appid);
		return map("access_token", random(48), "expires_in", TOKEN_SECONDS, "refresh_token", random(48),
			"openid", code.user, "scope", code.scope);
	}

	/**
	 * mini program: GET /sns/jscode2session?appid=&secret=&js_code=&grant_type=authorization_code.
	 * js_code "code-&lt;openid&gt;" logs in that fan of the app. The success answer has no errcode.
	 */
	static Object jscode2session(Request q) throws Exception {
		String appid = app(q.param("appid"), q.param("secret"));
		if (!"authorization_code".equals(q.param("grant_type"))) {
			throw new Fail(40002, "invalid grant_type");
		}
		String jsCode = q.param("js_code");
		if (blank(jsCode)) {
			throw new Fail(41008, "missing code");
		}
		String openid = jsCode.startsWith("code-") ? jsCode.substring(5) : null;
		if (openid == null || !fan(appid, openid)) {
			throw new Fail(40029, "invalid code");
		}
		byte[] key = new byte[16];
		RANDOM.nextBytes(key);
		return map("session_key", Base64.getEncoder().encodeToString(key), "openid", openid);
	}

	// ---------------------------------------------------------------- messages

	/** mp: POST /cgi-bin/message/template/send {touser, template_id, url, miniprogram, data} */
	static Object templateSend(Request q) throws Exception {
		Token token = token(q, "mp");
		Map<String, Object> body = body(q);
		String touser = string(body.get("touser"));
		if (!fan(token.app, touser)) {
			throw new Fail(40003, "invalid openid");
		}
		String templateId = string(body.get("template_id"));
		boolean known = false;
		for (String[] row : rows("templates.tsv")) {
			known |= row[0].equals(token.app) && row[1].equals(templateId);
		}
		if (!known) {
			throw new Fail(40037, "invalid template_id");
		}
		if (body.get("data") != null && !(body.get("data") instanceof Map)) {
			throw new Fail(47001, "data format error: data");
		}
		long msgid = record("mp.template", token.app, touser, body, null);
		return ok(map("msgid", msgid));
	}

	/** mp: POST /cgi-bin/message/custom/send {touser, msgtype, text: {content}, ...} */
	static Object customSend(Request q) throws Exception {
		Token token = token(q, "mp");
		Map<String, Object> body = body(q);
		String touser = string(body.get("touser"));
		// Only membership in the seed's fans is checked. WeChat accepts customer-service messages
		// only within a limited window after the fan last interacted with the account, and this
		// stub does not apply that rule.
		if (!fan(token.app, touser)) {
			throw new Fail(40003, "invalid openid");
		}
		String msgtype = string(body.get("msgtype"));
		List<String> types = List.of("text", "image", "voice", "video", "music", "news", "mpnews", "mpnewsarticle",
			"msgmenu", "wxcard", "miniprogrampage");
		if (!types.contains(msgtype) || !(body.get(msgtype) instanceof Map)) {
			throw new Fail(40008, "invalid message type");
		}
		if (msgtype.equals("text") && blank(string(((Map<?, ?>) body.get("text")).get("content")))) {
			throw new Fail(44004, "empty content");
		}
		long msgid = record("mp.custom", token.app, touser, body, null);
		return ok(map("msgid", msgid));
	}

	/** WeCom: POST /cgi-bin/message/send {touser: "a|b", toparty, totag, msgtype, agentid, text|textcard|...} */
	static Object cpMessageSend(Request q) throws Exception {
		Token token = token(q, "cp");
		Map<String, Object> body = body(q);
		String agentid = string(body.get("agentid"));
		if (blank(agentid)) {
			throw new Fail(41011, "missing agentid");
		}
		if (!agentid.equals(token.agent)) {
			throw new Fail(40056, "invalid agentid");
		}
		String msgtype = string(body.get("msgtype"));
		List<String> types = List.of("text", "image", "voice", "video", "file", "textcard", "news", "mpnews", "markdown",
			"miniprogram_notice", "taskcard", "template_card");
		if (!types.contains(msgtype) || !(body.get(msgtype) instanceof Map)) {
			throw new Fail(40008, "invalid message type");
		}
		Map<?, ?> content = (Map<?, ?>) body.get(msgtype);
		if ((msgtype.equals("text") || msgtype.equals("markdown")) && blank(string(content.get("content")))) {
			throw new Fail(44004, "empty content");
		}
		if (msgtype.equals("textcard")) {
			for (String field : new String[]{"title", "description", "url"}) {
				if (blank(string(content.get(field)))) {
					throw new Fail(40058, "textcard " + field + " missing");
				}
			}
		}
		List<String> users = new ArrayList<>();
		for (String[] row : rows("corp_users.tsv")) {
			if (row[0].equals(token.app)) {
				users.add(row[1]);
			}
		}
		String touser = string(body.get("touser"));
		List<String> valid = new ArrayList<>();
		List<String> invalid = new ArrayList<>();
		for (String user : blank(touser) ? new String[0] : touser.split("\\|")) {
			if (user.equals("@all")) {
				valid.addAll(users);
			} else if (users.contains(user)) {
				valid.add(user);
			} else if (!user.isEmpty()) {
				invalid.add(user);
			}
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		if (valid.isEmpty()) {
			// departments and tags are not in the seed: nobody to send to
			answer.put("errcode", 81013);
			answer.put("errmsg", "user & party & tag all invalid");
			if (!invalid.isEmpty()) {
				answer.put("invaliduser", String.join("|", invalid));
			}
			return answer;
		}
		long msgid = record("cp.message", token.app, touser, body, invalid);
		answer.put("errcode", 0);
		answer.put("errmsg", "ok");
		if (!invalid.isEmpty()) {
			answer.put("invaliduser", String.join("|", invalid));
		}
		answer.put("msgid", String.valueOf(msgid));
		return answer;
	}

	static long record(String api, String app, String touser, Map<String, Object> body, List<String> invalid) {
		long msgid = MSG_ID.incrementAndGet();
		Map<String, Object> message = new LinkedHashMap<>();
		message.put("msgid", msgid);
		message.put("api", api);
		message.put(api.startsWith("cp") ? "corpid" : "appid", app);
		message.put("touser", touser);
		if (invalid != null && !invalid.isEmpty()) {
			message.put("invaliduser", String.join("|", invalid));
		}
		message.put("time", Instant.now().toString());
		message.put("body", body);
		MESSAGES.add(message);
		System.out.println("[wechat " + api + "] " + app + " -> " + touser + ": " + json(body));
		return msgid;
	}

	/** GET /stub/messages[?api=&appid=&touser=], DELETE /stub/messages */
	static Reply messages(Request q) {
		if (q.method.equals("DELETE")) {
			int count;
			synchronized (MESSAGES) {
				count = MESSAGES.size();
				MESSAGES.clear();
			}
			return new Reply(200, json(map("cleared", count)), null);
		}
		List<Object> list = new ArrayList<>();
		synchronized (MESSAGES) {
			for (Map<String, Object> message : MESSAGES) {
				String app = string(message.containsKey("appid") ? message.get("appid") : message.get("corpid"));
				if (matches(q.param("api"), string(message.get("api"))) && matches(q.param("appid"), app)
					&& (q.param("touser") == null || ("|" + message.get("touser") + "|").contains("|" + q.param("touser") + "|")
					|| ("|" + message.get("touser") + "|").contains("|@all|"))) {
					list.add(message);
				}
			}
		}
		return new Reply(200, json(list), null);
	}

	static boolean matches(String filter, String value) {
		return filter == null || filter.equals(value);
	}

	// ---------------------------------------------------------------- qrcode, datacube

	/** mp: POST /cgi-bin/qrcode/create {action_name, expire_seconds, action_info: {scene: {scene_id | scene_str}}} */
	static Object qrcodeCreate(Request q) throws Exception {
		Token token = token(q, "mp");
		Map<String, Object> body = body(q);
		String action = string(body.get("action_name"));
		Object info = body.get("action_info");
		Object scene = info instanceof Map ? ((Map<?, ?>) info).get("scene") : null;
		if (!(scene instanceof Map)) {
			throw new Fail(40097, "invalid args: action_info.scene");
		}
		String sceneId = string(((Map<?, ?>) scene).get("scene_id"));
		String sceneStr = string(((Map<?, ?>) scene).get("scene_str"));
		boolean limit;
		String sceneValue;
		if ("QR_SCENE".equals(action) || "QR_LIMIT_SCENE".equals(action)) {
			limit = action.equals("QR_LIMIT_SCENE");
			long id;
			try {
				id = Long.parseLong(String.valueOf(sceneId));
			} catch (NumberFormatException e) {
				throw new Fail(40097, "invalid args: scene_id");
			}
			if (id < 1 || (limit ? id > 100000 : id > Integer.MAX_VALUE)) {
				throw new Fail(40097, "invalid args: scene_id");
			}
			sceneValue = String.valueOf(id);
		} else if ("QR_STR_SCENE".equals(action) || "QR_LIMIT_STR_SCENE".equals(action)) {
			limit = action.equals("QR_LIMIT_STR_SCENE");
			if (blank(sceneStr) || sceneStr.length() > 64) {
				throw new Fail(40097, "invalid args: scene_str");
			}
			sceneValue = sceneStr;
		} else {
			throw new Fail(40097, "invalid args: action_name");
		}
		long expire = 60;
		if (!limit && body.get("expire_seconds") != null) {
			try {
				expire = Long.parseLong(string(body.get("expire_seconds")));
			} catch (NumberFormatException e) {
				throw new Fail(40097, "invalid args: expire_seconds");
			}
			expire = Math.max(60, Math.min(expire, 2592000));
		}
		String path = random(22);
		byte[] raw = ("qrcode|" + token.app + "|" + action + "|" + sceneValue + "|http://weixin.qq.com/q/" + path)
			.getBytes(StandardCharsets.UTF_8);
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("ticket", Base64.getEncoder().encodeToString(raw));
		if (!limit) {
			answer.put("expire_seconds", expire);
		}
		answer.put("url", "http://weixin.qq.com/q/" + path);
		return answer;
	}

	/** mp: POST /datacube/getusersummary | getusercumulate {begin_date, end_date}, at most 7 days, up to yesterday */
	static Object datacube(Request q, boolean cumulate) throws Exception {
		Token token = token(q, "mp");
		Map<String, Object> body = body(q);
		LocalDate begin;
		LocalDate end;
		try {
			begin = LocalDate.parse(String.valueOf(body.get("begin_date")));
			end = LocalDate.parse(String.valueOf(body.get("end_date")));
		} catch (DateTimeParseException e) {
			throw new Fail(61500, "date format error");
		}
		if (begin.isAfter(end) || ChronoUnit.DAYS.between(begin, end) >= 7 || !end.isBefore(LocalDate.now())) {
			throw new Fail(61501, "date range error");
		}
		List<LocalDate> subscribed = new ArrayList<>();
		for (String[] row : rows("fans.tsv")) {
			if (row[0].equals(token.app)) {
				subscribed.add(row.length > 3 && !row[3].isEmpty() ? LocalDate.parse(row[3]) : LocalDate.MIN);
			}
		}
		List<Object> list = new ArrayList<>();
		for (LocalDate day = begin; !day.isAfter(end); day = day.plusDays(1)) {
			int total = 0;
			int fresh = 0;
			for (LocalDate date : subscribed) {
				total += date.isAfter(day) ? 0 : 1;
				fresh += date.equals(day) ? 1 : 0;
			}
			// The user_source and cancel_user fields are fixed at 0 here, so unsubscriptions never
			// appear. WeChat reports them per day.
			list.add(cumulate ? map("ref_date", day.toString(), "cumulate_user", total)
				: map("ref_date", day.toString(), "user_source", 0, "new_user", fresh, "cancel_user", 0));
		}
		return map("list", list);
	}

	// ---------------------------------------------------------------- seed data

	static boolean fan(String appid, String openid) throws IOException {
		for (String[] row : rows("fans.tsv")) {
			if (row[0].equals(appid) && row[1].equals(openid)) {
				return true;
			}
		}
		return false;
	}

	static boolean known(String file, String id) throws IOException {
		for (String[] row : rows(file)) {
			if (row[0].equals(id)) {
				return true;
			}
		}
		return false;
	}

	static List<String[]> rows(String file) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(DATA.resolve(file), StandardCharsets.UTF_8)) {
			if (!line.isEmpty() && !line.startsWith("#")) {
				rows.add(line.split("\t", -1));
			}
		}
		return rows;
	}

	/** \n and \\ in a seed cell */
	static String unescape(String cell) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < cell.length(); i++) {
			char c = cell.charAt(i);
			if (c == '\\' && i + 1 < cell.length()) {
				char next = cell.charAt(++i);
				b.append(next == 'n' ? '\n' : next == 't' ? '\t' : next);
			} else {
				b.append(c);
			}
		}
		return b.toString();
	}

	// ---------------------------------------------------------------- HTTP

	interface Handler {
		Object handle(Request request) throws Exception;
	}

	static final class Route {
		final String method;
		final Handler handler;

		Route(String method, Handler handler) {
			this.method = method;
			this.handler = handler;
		}
	}

	static final class Request {
		String method;
		String host;
		String path;
		/** decoded query parameters */
		final Map<String, String> params = new HashMap<>();
		/** query parameters as they came */
		final Map<String, String> raw = new HashMap<>();
		String body;

		String param(String name) {
			return params.get(name);
		}
	}

	static final class Reply {
		final int status;
		final String body;
		final String location;

		Reply(int status, String body, String location) {
			this.status = status;
			this.body = body;
			this.location = location;
		}
	}

	static final class Fail extends Exception {
		private static final long serialVersionUID = 1L;

		final int errcode;

		Fail(int errcode, String errmsg) {
			super(errmsg);
			this.errcode = errcode;
		}
	}

	static final class Token {
		final String kind;
		final String app;
		final String agent;
		final long expires;

		Token(String kind, String app, String agent, long expires) {
			this.kind = kind;
			this.app = app;
			this.agent = agent;
			this.expires = expires;
		}
	}

	static final class Code {
		final String kind;
		final String app;
		final String user;
		final String scope;
		final long expires;

		Code(String kind, String app, String user, String scope, long expires) {
			this.kind = kind;
			this.app = app;
			this.user = user;
			this.scope = scope;
			this.expires = expires;
		}
	}

	static void route(String host, String method, String path, Handler handler) {
		ROUTES.put(host + " " + path, new Route(method, handler));
	}

	static void dispatch(HttpExchange ex) throws IOException {
		Request q = new Request();
		Reply reply;
		int errcode = 0;
		try {
			q.method = ex.getRequestMethod();
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase();
			int colon = host.lastIndexOf(':');
			q.host = colon > 0 && !host.endsWith("]") ? host.substring(0, colon) : host;
			q.path = ex.getRequestURI().getRawPath();
			String rawQuery = ex.getRequestURI().getRawQuery();
			for (String part : (rawQuery == null ? "" : rawQuery).split("&")) {
				int i = part.indexOf('=');
				if (i > 0) {
					String name = URLDecoder.decode(part.substring(0, i), StandardCharsets.UTF_8);
					q.raw.put(name, part.substring(i + 1));
					q.params.put(name, URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
			q.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Route route = ROUTES.get(q.host + " " + q.path);
			if (q.path.equals("/stub/messages") && (q.method.equals("GET") || q.method.equals("DELETE"))) {
				reply = messages(q);
			} else if (route == null) {
				errcode = -1;
				reply = new Reply(404, json(map("errcode", -1, "errmsg", "not served by the stand-in")), null);
			} else if (!route.method.equals(q.method) && !(route.method.equals("GET") && q.method.equals("POST"))) {
				errcode = route.method.equals("POST") ? 43002 : 43001;
				reply = new Reply(200, json(map("errcode", errcode, "errmsg", "require " + route.method + " method")), null);
			} else {
				Object answer;
				try {
					answer = route.handler.handle(q);
				} catch (Fail f) {
					errcode = f.errcode;
					answer = map("errcode", f.errcode, "errmsg", f.getMessage());
				}
				reply = answer instanceof Reply ? (Reply) answer : new Reply(200, json(answer), null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			errcode = -1;
			reply = new Reply(500, json(map("errcode", -1, "errmsg", String.valueOf(e))), null);
		}
		System.out.println("[wechat] " + q.method + " " + q.host + " " + q.path + " -> " + reply.status
			+ (errcode != 0 ? " errcode " + errcode : ""));
		byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
		if (reply.location != null) {
			ex.getResponseHeaders().set("Location", reply.location);
		}
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** the JSON object of a POST body; WeChat's 47001 when it is not one */
	@SuppressWarnings("unchecked")
	static Map<String, Object> body(Request q) throws Fail {
		Object parsed;
		try {
			parsed = new JsonReader(q.body).read();
		} catch (RuntimeException e) {
			throw new Fail(47001, "data format error: " + e.getMessage());
		}
		if (!(parsed instanceof Map)) {
			throw new Fail(47001, "data format error: not a JSON object");
		}
		return (Map<String, Object>) parsed;
	}

	// ---------------------------------------------------------------- JSON

	static Map<String, Object> ok(Map<String, Object> fields) {
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("errcode", 0);
		answer.put("errmsg", "ok");
		answer.putAll(fields);
		return answer;
	}

	static Map<String, Object> map(Object... pairs) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}

	static String json(Object value) {
		StringBuilder b = new StringBuilder();
		write(b, value);
		return b.toString();
	}

	static void write(StringBuilder b, Object value) {
		if (value == null) {
			b.append("null");
		} else if (value instanceof Map) {
			b.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				b.append(first ? "" : ",");
				first = false;
				write(b, String.valueOf(entry.getKey()));
				b.append(':');
				write(b, entry.getValue());
			}
			b.append('}');
		} else if (value instanceof List) {
			b.append('[');
			boolean first = true;
			for (Object item : (List<?>) value) {
				b.append(first ? "" : ",");
				first = false;
				write(b, item);
			}
			b.append(']');
		} else if (value instanceof Number || value instanceof Boolean) {
			b.append(value);
		} else {
			b.append('"');
			for (char c : value.toString().toCharArray()) {
				if (c == '"' || c == '\\') {
					b.append('\\').append(c);
				} else if (c < 0x20) {
					b.append(String.format("\\u%04x", (int) c));
				} else {
					b.append(c);
				}
			}
			b.append('"');
		}
	}

	/** a small JSON reader: objects become LinkedHashMaps, arrays Lists, numbers BigDecimals */
	static final class JsonReader {
		final String s;
		int i;

		JsonReader(String s) {
			this.s = s;
		}

		Object read() {
			Object value = value();
			space();
			if (i != s.length()) {
				throw new IllegalArgumentException("trailing text at " + i);
			}
			return value;
		}

		void space() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
		}

		Object value() {
			space();
			if (i >= s.length()) {
				throw new IllegalArgumentException("unexpected end");
			}
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> map = new LinkedHashMap<>();
				i++;
				space();
				if (s.charAt(i) == '}') {
					i++;
					return map;
				}
				while (true) {
					space();
					if (s.charAt(i) != '"') {
						throw new IllegalArgumentException("name expected at " + i);
					}
					String name = string();
					space();
					expect(':');
					map.put(name, value());
					space();
					if (s.charAt(i) == ',') {
						i++;
					} else {
						expect('}');
						return map;
					}
				}
			}
			if (c == '[') {
				List<Object> list = new ArrayList<>();
				i++;
				space();
				if (s.charAt(i) == ']') {
					i++;
					return list;
				}
				while (true) {
					list.add(value());
					space();
					if (s.charAt(i) == ',') {
						i++;
					} else {
						expect(']');
						return list;
					}
				}
			}
			if (c == '"') {
				return string();
			}
			for (String word : new String[]{"true", "false", "null"}) {
				if (s.startsWith(word, i)) {
					i += word.length();
					return word.equals("null") ? null : Boolean.valueOf(word);
				}
			}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
				i++;
			}
			if (start == i) {
				throw new IllegalArgumentException("unexpected '" + c + "' at " + i);
			}
			return new BigDecimal(s.substring(start, i));
		}

		String string() {
			expect('"');
			StringBuilder b = new StringBuilder();
			while (s.charAt(i) != '"') {
				char c = s.charAt(i++);
				if (c == '\\') {
					char e = s.charAt(i++);
					switch (e) {
						case 'n': b.append('\n'); break;
						case 't': b.append('\t'); break;
						case 'r': b.append('\r'); break;
						case 'b': b.append('\b'); break;
						case 'f': b.append('\f'); break;
						case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
						default: b.append(e);
					}
				} else {
					b.append(c);
				}
			}
			i++;
			return b.toString();
		}

		void expect(char c) {
			if (i >= s.length() || s.charAt(i) != c) {
				throw new IllegalArgumentException("'" + c + "' expected at " + i);
			}
			i++;
		}
	}

	// ---------------------------------------------------------------- small things

	/** a string or number field as text */
	static String string(Object value) {
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		return value instanceof String ? (String) value : null;
	}

	static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static String random(int length) {
		String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-";
		StringBuilder b = new StringBuilder();
		for (int n = 0; n < length; n++) {
			b.append(letters.charAt(RANDOM.nextInt(letters.length())));
		}
		return b.toString();
	}
}
