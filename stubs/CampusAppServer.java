/*
 * Stand-in for the campus apps and school platforms whose logins this service takes: V8 card app,
 * ChaoXing (超星), the Jinzhi ICE identity server, CIP OA (Seeyon), China Telecom mini program,
 * Smart Campus (上海语素), Wuxi Nanyang service hall, Chengdu Technological Univ. app, Yiban (易班),
 * the ZhongZhi portal (中职融合门户) and Today Campus (今日校园). A small JDK-only server:
 *   java stubs/CampusAppServer.java <http-port> <tls-address> <tls-port> <keystore.p12> <storepass>
 * Plain HTTP on 127.0.0.1:<http-port> serves every system under its path prefix (the config rows
 * point there); HTTPS on <tls-address>:<tls-port> serves the host names written in the code
 * (auth.chaoxing.com, v1.chaoxing.com → /chaoxing; openapi.yiban.cn, oauth.yiban.cn → /yiban;
 * api.campushoy.com → /jrxy), the runs map them to that address in /etc/hosts.
 *   /v8          GET  /api/userInfo?token=
 *   /chaoxing    POST /sns/oauth2/access_token/v1.0, /backSchool/user/getUserByTokenFormMooc
 *   /ice         GET  /login?goto= (sets cookie iPlanetDirectoryPro), /logout?goto=, /currentUser?token=
 *   /cipoa       GET  /seeyon/thirdpartyController.do?ticket=   (plain-text login name)
 *   /chaindx     GET  /userinfo?access_token=
 *   /smartcampus POST /oauth2/Mana/Token, /oauth2/Mana/Check
 *   /wxny        POST /check (token)
 *   /cdgyxy      GET  /auth/login?user=&pass=, /sso/validLogin?token=&reqKey=
 *   /yiban       GET  /oauth/authorize (302 with verify_request: hex AES/CBC zero padding, key = app
 *                     secret, iv = app id), /code/html (the user grants the app), /user/verify_me
 *   /zhongzhi    GET  /sd-open-platform/callback (302 with uk), /sd-open-platform/user/uk/secretid/info
 *   /jrxy        GET  /connect/oauth2/authorize (302 with code), /connect/oauth2/token,
 *                     /user/campus/get_user_info, /client/gettoken, /client/get_jsapi_ticket,
 *                     /jssdk/verify (what the app's JS-SDK does with a config: checks the signature)
 *   /yiban/stub/grants (stand-in only) forgets every grant, so the next visit asks for it again
 *   /<prefix>/launch?user=&redirect=  the app (v8, chaoxing, cipoa, chaindx, smartcampus, wxny,
 *                     cdgyxy) opens the page with its one-time credential for that user.
 * The user who signs in at a login page (ice, yiban, zhongzhi, jrxy) is the login_hint parameter.
 * Tokens, codes and tickets are made at random and kept in memory (one-time credentials 300 s).
 * Data: stubs/campus/clients.tsv (system, client id, secret) and users.tsv (system, login name
 * there, platform account, name), read on every request (or -Dcampus.data=dir).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class CampusAppServer {

	static final Path DATA = Paths.get(System.getProperty("campus.data", "stubs/campus"));
	static final Map<String, String> HOSTS = Map.of("auth.chaoxing.com", "/chaoxing", "v1.chaoxing.com", "/chaoxing",
		"openapi.yiban.cn", "/yiban", "oauth.yiban.cn", "/yiban", "api.campushoy.com", "/jrxy");
	/** the parameter each app opens the login page with */
	static final Map<String, String> LAUNCH = Map.of("v8", "token", "chaoxing", "code", "cipoa", "ticket",
		"chaindx", "accessToken", "smartcampus", "Token", "wxny", "token", "cdgyxy", "reqKey");
	static final long ONE_TIME_SECONDS = 300;
	static final SecureRandom RANDOM = new SecureRandom();

	/** value → what it was issued for */
	static final Map<String, Issued> ISSUED = new ConcurrentHashMap<>();
	/** Yiban apps a user has granted: app id + " " + login */
	static final Set<String> GRANTS = ConcurrentHashMap.newKeySet();
	/** Today Campus client id → current jsapi ticket */
	static final Map<String, String> TICKETS = new ConcurrentHashMap<>();
	static final Map<String, Handler> ROUTES = new HashMap<>();

	public static void main(String[] args) throws Exception {
		if (args.length < 5) {
			System.err.println("usage: java stubs/CampusAppServer.java <http-port> <tls-address> <tls-port> <keystore.p12> <storepass>");
			System.exit(2);
		}
		for (String system : LAUNCH.keySet()) {
			ROUTES.put("/" + system + "/launch", CampusAppServer::launch);
		}
		ROUTES.put("/v8/api/userInfo", q -> {
			String[] user = take(q, "v8", "launch", "token", null);
			return user == null ? json("success", "false", "message", "token无效")
				: json("success", "true", "resultData", map("idserial", user[2], "name", user[3]));
		});
		ROUTES.put("/chaoxing/sns/oauth2/access_token/v1.0", q -> {
			if (client("chaoxing", q.get("appid"), q.get("secret")) == null) {
				return json("describe", "appid或secret错误");
			}
			String[] user = take(q, "chaoxing", "launch", "code", null);
			if (user == null || !"authorization_code".equals(q.get("grant_type"))) {
				return json("describe", "code无效");
			}
			return json("access_token", issue("chaoxing", "access", user, q.get("appid"), 7200), "expires_time", String.valueOf(now() + 7200),
				"refresh_token", issue("chaoxing", "refresh", user, q.get("appid"), 604800), "openid", "cx" + user[1], "scope", "userinfo");
		});
		ROUTES.put("/chaoxing/backSchool/user/getUserByTokenFormMooc", q -> {
			String[] user = take(q, "chaoxing", "access", "access_token", null);
			return user == null || !("cx" + user[1]).equals(q.get("openid")) ? json("msg", "access_token无效")
				: json("status", true, "userInfo", map("uid", user[1], "name", user[2], "realname", user[3]));
		});
		ROUTES.put("/ice/login", q -> {
			String[] user = user("ice", q.get("login_hint"));
			if (user == null) {
				return reply(401, "text/plain", "sign in: add login_hint=<user>");
			}
			Reply reply = redirect(q.get("goto"));
			reply.cookie = "iPlanetDirectoryPro=" + issue("ice", "sso", user, null, 28800) + "; Path=/";
			return reply;
		});
		ROUTES.put("/ice/logout", q -> {
			String cookie = String.valueOf(q.get("cookie"));
			for (String part : cookie.split(";\\s*")) {
				if (part.startsWith("iPlanetDirectoryPro=")) {
					ISSUED.remove(part.substring(20));
				}
			}
			return redirect(q.get("goto"));
		});
		ROUTES.put("/ice/currentUser", q -> {
			String[] user = take(q, "ice", "sso", "token", null);
			return user == null ? reply(404, "text/plain", "") : reply(200, "text/plain", user[2]);
		});
		ROUTES.put("/cipoa/seeyon/thirdpartyController.do", q -> {
			String[] user = take(q, "cipoa", "launch", "ticket", null);
			return user == null ? reply(404, "text/plain", "") : reply(200, "text/plain", user[2]);
		});
		ROUTES.put("/chaindx/userinfo", q -> {
			String[] user = take(q, "chaindx", "launch", "access_token", null);
			return user == null ? json("code", 401, "msg", "access_token无效")
				: json("code", 0, "datas", map("username", user[3], "staffCode", user[2]));
		});
		ROUTES.put("/smartcampus/oauth2/Mana/Token", q -> client("smartcampus", q.get("client_id"), q.get("client_secret")) == null
			? json("err_code", 40001, "err_msg", "client_id或client_secret错误")
			: json("err_code", 0, "access_token", issue("smartcampus", "access", null, q.get("client_id"), 7200), "expires_in", 7200));
		ROUTES.put("/smartcampus/oauth2/Mana/Check", q -> {
			if (take(q, "smartcampus", "access", "access_token", null) == null) {
				return json("err_code", 40014, "err_msg", "access_token无效");
			}
			String[] user = take(q, "smartcampus", "launch", "token", null);
			return user == null ? json("err_code", 40015, "err_msg", "Token无效") : json("err_code", 0, "account", user[2], "name", user[3]);
		});
		ROUTES.put("/wxny/check", q -> {
			String[] user = take(q, "wxny", "launch", "token", null);
			return user == null ? json("code", "401", "msg", "token无效或已过期")
				: json("code", "200", "msg", "success", "data", map("id", user[1], "username", user[2], "name", user[3]));
		});
		ROUTES.put("/cdgyxy/auth/login", q -> client("cdgyxy", q.get("user"), q.get("pass")) == null ? json("message", "账号或密码错误")
			: json("token", issue("cdgyxy", "access", null, q.get("user"), 3600)));
		ROUTES.put("/cdgyxy/sso/validLogin", q -> {
			if (take(q, "cdgyxy", "access", "token", null) == null) {
				return json("message", "token无效");
			}
			String[] user = take(q, "cdgyxy", "launch", "reqKey", null);
			return user == null ? json("message", "reqKey无效") : json("user", user[2], "name", user[3]);
		});
		ROUTES.put("/yiban/oauth/authorize", CampusAppServer::yibanAuthorize);
		ROUTES.put("/yiban/code/html", q -> {
			String[] user = user("yiban", q.get("login_hint"));
			if (client("yiban", q.get("client_id"), null) == null || user == null) {
				return reply(400, "text/plain", "unknown client_id or user (login_hint)");
			}
			GRANTS.add(q.get("client_id") + " " + user[1]);
			return redirect(with(q.get("redirect_uri"), "state", q.get("state")));
		});
		ROUTES.put("/yiban/stub/grants", q -> {
			GRANTS.clear();
			return json("cleared", true);
		});
		ROUTES.put("/yiban/user/verify_me", q -> {
			String[] user = take(q, "yiban", "access", "access_token", null);
			return user == null ? json("status", "error", "info", map("code", "e001", "msgCN", "令牌无效"))
				: json("status", "success", "info", map("yb_userid", user[1], "yb_username", user[3], "yb_studentid", user[2], "yb_employid", ""));
		});
		ROUTES.put("/zhongzhi/sd-open-platform/callback", q -> {
			String[] user = user("zhongzhi", q.get("login_hint"));
			if (client("zhongzhi", q.get("appid"), null) == null || user == null) {
				return reply(400, "text/plain", "unknown appid or user (login_hint)");
			}
			String uk = issue("zhongzhi", "uk", user, q.get("appid"), ONE_TIME_SECONDS);
			return redirect(with(with(q.get("redirect_uri"), "uk", uk), "state", q.get("state")));
		});
		ROUTES.put("/zhongzhi/sd-open-platform/user/uk/secretid/info", q -> {
			String[] app = null;
			for (String[] row : rows("clients.tsv")) {
				if (row[0].equals("zhongzhi") && row[2].equals(q.get("secretid"))) {
					app = row;
				}
			}
			String[] user = app == null ? null : take(q, "zhongzhi", "uk", "uk", app[1]);
			return user == null ? json("errrorcode", "40001", "errortype", "invalid_uk", "errormsg", "uk或secretid无效")
				: json("username", user[2], "name", user[3]);
		});
		ROUTES.put("/jrxy/connect/oauth2/authorize", q -> {
			String[] user = user("jrxy", q.get("login_hint"));
			if (client("jrxy", q.get("client_id"), null) == null || user == null || !"code".equals(q.get("response_type"))) {
				return reply(400, "text/plain", "unknown client_id or user (login_hint)");
			}
			String code = issue("jrxy", "code", user, q.get("client_id") + " " + q.get("redirect_uri"), ONE_TIME_SECONDS);
			return redirect(with(with(q.get("redirect_uri"), "code", code), "state", q.get("state")));
		});
		ROUTES.put("/jrxy/connect/oauth2/token", q -> {
			if (client("jrxy", q.get("client_id"), q.get("client_secret")) == null) {
				return json("errcode", "40001", "errmsg", "invalid client");
			}
			String[] user = take(q, "jrxy", "code", "code", q.get("client_id") + " " + q.get("redirect_uri"));
			return user == null || !"authorization_code".equals(q.get("grant_type")) ? json("errcode", "40029", "errmsg", "invalid code")
				: json("access_token", issue("jrxy", "access", user, q.get("client_id"), 7200), "expires_in", 7200);
		});
		ROUTES.put("/jrxy/user/campus/get_user_info", q -> {
			String[] user = take(q, "jrxy", "access", "access_token", null);
			return user == null ? json("errcode", "40014", "errmsg", "invalid access_token") : json("campus_id", user[2], "name", user[3]);
		});
		ROUTES.put("/jrxy/client/gettoken", q -> client("jrxy", q.get("client_id"), q.get("client_secret")) == null
			? json("errcode", "40001", "errmsg", "invalid client")
			: json("client_access_token", issue("jrxy", "client", null, q.get("client_id"), 7200), "expires_in", "7200"));
		ROUTES.put("/jrxy/client/get_jsapi_ticket", q -> {
			Issued token = ISSUED.get(String.valueOf(q.get("client_access_token")));
			return token == null || !token.is("jrxy", "client", null) ? json("errcode", "40014", "errmsg", "invalid client_access_token")
				: json("errcode", "0", "ticket", TICKETS.computeIfAbsent(token.client, k -> random()), "expires_in", "7200");
		});
		ROUTES.put("/jrxy/jssdk/verify", q -> {
			String ticket = TICKETS.get(String.valueOf(q.get("client_id")));
			String expected = ticket == null ? null : sha1("jsapi_ticket=" + ticket + "&noncestr=" + q.get("noncestr")
				+ "&timestamp=" + q.get("timestamp") + "&url=" + q.get("url"));
			return String.valueOf(q.get("signature")).equals(expected) ? json("errcode", "0", "errmsg", "config:ok")
				: json("errcode", "40007", "errmsg", "invalid signature");
		});

		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		http.createContext("/", ex -> dispatch(ex, ""));
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();

		char[] pass = args[4].toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Paths.get(args[3]))) {
			keys.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(args[1], Integer.parseInt(args[2])), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", ex -> {
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
			dispatch(ex, HOSTS.getOrDefault(host, "/unknown-host"));
		});
		https.setExecutor(Executors.newCachedThreadPool());
		https.start();
		System.out.println("CampusAppServer listening on 127.0.0.1:" + args[0] + " and https " + args[1] + ":" + args[2] + " " + HOSTS.keySet());
	}

	/** the app opens the redirect page with a one-time credential for the user */
	static Object launch(Map<String, String> q) throws Exception {
		String system = q.get("path").split("/")[1];
		String[] user = user(system, q.get("user"));
		if (user == null || q.get("redirect") == null) {
			return reply(404, "text/plain", "unknown user of " + system + " (or no redirect)");
		}
		return redirect(with(q.get("redirect"), LAUNCH.get(system), issue(system, "launch", user, null, ONE_TIME_SECONDS)));
	}

	/** Yiban light-app entry: verify_request tells the app who visits and, once granted, its access token */
	static Object yibanAuthorize(Map<String, String> q) throws Exception {
		String[] app = client("yiban", q.get("client_id"), null);
		String[] user = user("yiban", q.get("login_hint"));
		if (app == null || user == null) {
			return reply(400, "text/plain", "unknown client_id or user (login_hint)");
		}
		Object oauth = GRANTS.contains(app[1] + " " + user[1])
			? map("access_token", issue("yiban", "access", user, app[1], 3600), "token_expires", String.valueOf(now() + 3600)) : false;
		byte[] plain = json("visit_time", now(), "visit_user", map("userid", user[1], "username", user[3]), "visit_oauth", oauth)
			.getBytes(StandardCharsets.UTF_8);
		byte[] padded = new byte[(plain.length + 15) / 16 * 16];
		System.arraycopy(plain, 0, padded, 0, plain.length);
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(app[2].getBytes(StandardCharsets.UTF_8), "AES"),
			new IvParameterSpec(app[1].getBytes(StandardCharsets.UTF_8)));
		String verify = HexFormat.of().formatHex(cipher.doFinal(padded));
		return redirect(with(with(q.get("redirect_uri"), "verify_request", verify), "state", q.get("state")));
	}

	// ================================================================ issued credentials

	static final class Issued {
		final String system, kind, client;
		final String[] user;
		final long expires;

		Issued(String system, String kind, String[] user, String client, long seconds) {
			this.system = system;
			this.kind = kind;
			this.user = user;
			this.client = client;
			this.expires = now() + seconds;
		}

		boolean is(String system, String kind, String client) {
			return this.system.equals(system) && this.kind.equals(kind) && expires > now() && (client == null || client.equals(this.client));
		}
	}

	static String issue(String system, String kind, String[] user, String client, long seconds) {
		String value = random();
		ISSUED.put(value, new Issued(system, kind, user, client, seconds));
		return value;
	}

	/**
	 * The user a credential (the request parameter) was issued to, or null. One-time kinds (launch,
	 * code, uk) are used up.
	 */
	static String[] take(Map<String, String> q, String system, String kind, String param, String client) {
		String value = String.valueOf(q.get(param));
		Issued issued = ISSUED.get(value);
		if (issued == null || !issued.is(system, kind, client)) {
			return null;
		}
		if (kind.equals("launch") || kind.equals("code") || kind.equals("uk")) {
			ISSUED.remove(value);
		}
		return issued.user == null ? new String[0] : issued.user;
	}

	static String[] client(String system, String id, String secret) throws IOException {
		for (String[] row : rows("clients.tsv")) {
			if (row[0].equals(system) && row[1].equals(id) && (secret == null || row[2].equals(secret))) {
				return row;
			}
		}
		return null;
	}

	static String[] user(String system, String login) throws IOException {
		for (String[] row : rows("users.tsv")) {
			if (row[0].equals(system) && row[1].equals(login)) {
				return row;
			}
		}
		return null;
	}

	static List<String[]> rows(String file) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(DATA.resolve(file), StandardCharsets.UTF_8)) {
			if (!line.isBlank() && !line.startsWith("#")) {
				rows.add(line.split("\t", -1));
			}
		}
		return rows;
	}

	// ================================================================ HTTP

	interface Handler {
		Object handle(Map<String, String> q) throws Exception;
	}

	static final class Reply {
		final int status;
		final String type, body;
		String location, cookie;

		Reply(int status, String type, String body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	static Reply reply(int status, String type, String body) {
		return new Reply(status, type, body);
	}

	static Reply redirect(String location) {
		Reply reply = new Reply(302, "text/plain", "");
		reply.location = location;
		return reply;
	}

	static void dispatch(HttpExchange ex, String prefix) throws IOException {
		Reply reply;
		try {
			Map<String, String> q = new HashMap<>();
			String raw = ex.getRequestURI().getRawQuery();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String part : ((raw == null ? "" : raw) + "&" + body).split("&")) {
				int i = part.indexOf('=');
				if (i > 0) {
					q.put(URLDecoder.decode(part.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
			q.put("path", prefix + ex.getRequestURI().getPath());
			q.put("cookie", ex.getRequestHeaders().getFirst("Cookie"));
			Handler handler = ROUTES.get(q.get("path"));
			Object answer = handler == null ? reply(404, "text/plain", "no such route: " + q.get("path")) : handler.handle(q);
			reply = answer instanceof Reply ? (Reply) answer : reply(200, "application/json;charset=UTF-8", (String) answer);
		} catch (Exception e) {
			e.printStackTrace();
			reply = reply(500, "text/plain", String.valueOf(e));
		}
		System.out.println(ex.getRequestMethod() + " " + prefix + ex.getRequestURI() + " -> " + reply.status);
		byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", reply.type.contains("charset") ? reply.type : reply.type + ";charset=UTF-8");
		if (reply.location != null) {
			ex.getResponseHeaders().set("Location", reply.location);
		}
		if (reply.cookie != null) {
			ex.getResponseHeaders().set("Set-Cookie", reply.cookie);
		}
		ex.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	static String with(String url, String name, String value) throws IOException {
		return url + (url.contains("?") ? "&" : "?") + name + "=" + URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
	}

	static Map<String, Object> map(Object... pairs) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}

	static String json(Object... pairs) {
		return write(map(pairs));
	}

	static String write(Object value) {
		if (value instanceof Map) {
			StringBuilder b = new StringBuilder("{");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				b.append(b.length() > 1 ? "," : "").append(write(String.valueOf(e.getKey()))).append(':').append(write(e.getValue()));
			}
			return b.append('}').toString();
		}
		if (value == null || value instanceof Number || value instanceof Boolean) {
			return String.valueOf(value);
		}
		StringBuilder b = new StringBuilder("\"");
		for (char c : value.toString().toCharArray()) {
			b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return b.append('"').toString();
	}

	static String sha1(String text) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
	}

	static String random() {
		byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		return HexFormat.of().formatHex(bytes);
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}
}
