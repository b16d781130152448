/*
 * Stand-in for the school CAS servers the single sign-on jobs log in through (Shuwei/树维, Jasig and
 * Jinzhi, LianYi/联奕, HuaTeng/华腾, Sudi/苏迪), and for the Sudi WeChat platform's JS-SDK endpoint.
 * One plain-HTTP port; the CAS servers are told apart by the first path segment, which the config
 * rows' cas_url name (http://127.0.0.1:18180/<server>). A small JDK-only server:
 *   java stubs/CasServer.java [port]            (127.0.0.1, port 18180 unless given)
 * /<server>/login           ?service=…[&username=][&client_id=]  the user "logs in": the username
 *                           parameter (one of users.tsv), else the first seed user; a server that has
 *                           a client_id in servers.tsv refuses another. Redirects to service with a new
 *                           ticket (ST-…); the other parameters (e.g. openId, appId) go back with it.
 * /<server>/serviceValidate ?ticket=&service=  CAS 2.0 XML: authenticationSuccess with cas:user for a
 *                           ticket of this server and the same service, once; else authenticationFailure
 *                           (INVALID_REQUEST, INVALID_TICKET, INVALID_SERVICE).
 * /<server>/logout          [?service=]  ends the session; redirects to service, else a logged-out page.
 * /_weixinApi/ordinary/jssdk ?appid=&access_token=  the Sudi WeChat JS-SDK config: the token is
 *                           Base64URL(appName|millis|hex MD5(appName + millis + privateKey)) of the app
 *                           in sudi_apps.tsv, 300 s; answers {errcode:0, appId, timestamp, nonceStr,
 *                           signature} or {errcode:40001}.
 * GET /stub/events[?server=]  every login, validation, logout and JS-SDK call taken; DELETE forgets them.
 * Data comes from the tab-separated seed files in stubs/cas/ (or -Dcas.data=dir), read on every
 * request: servers, users, sudi_apps (.tsv).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class CasServer {

	static final Path DATA = Paths.get(System.getProperty("cas.data", "stubs/cas"));

	/** tickets not yet validated: ticket → {server, service, user} */
	static final Map<String, String[]> TICKETS = new ConcurrentHashMap<>();

	static final List<Map<String, String>> EVENTS = Collections.synchronizedList(new ArrayList<>());

	static final AtomicLong IDS = new AtomicLong();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18180;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", CasServer::dispatch);
		server.start();
		System.out.println("CasServer listening on 127.0.0.1:" + port);
	}

	static String[] reply(int status, String type, String body) {
		return new String[]{String.valueOf(status), type, body};
	}

	static String[] login(String server, Map<String, String> q) throws IOException {
		String service = q.remove("service");
		String username = q.remove("username");
		String clientId = q.remove("client_id");
		String[] conf = row("servers.tsv", server);
		if (blank(service)) {
			return reply(400, "text/html;charset=utf-8", "<p>service is missing</p>");
		}
		if (conf.length > 1 && !conf[1].equals("-") && !conf[1].equals(clientId)) {
			return reply(401, "text/html;charset=utf-8", "<p>unknown client_id " + clientId + "</p>");
		}
		String user = blank(username) ? rows("users.tsv").get(0)[0] : username;
		if (row("users.tsv", user) == null) {
			return reply(401, "text/html;charset=utf-8", "<p>wrong username or password</p>");
		}
		String ticket = "ST-" + IDS.incrementAndGet() + "-" + UUID.randomUUID().toString().replace("-", "");
		TICKETS.put(ticket, new String[]{server, service, user});
		event(server, "login", user, service, ticket);
		StringBuilder back = new StringBuilder(service).append(service.contains("?") ? '&' : '?').append("ticket=").append(ticket);
		q.forEach((k, v) -> back.append('&').append(enc(k)).append('=').append(enc(v)));
		return new String[]{"302", back.toString(), ""};
	}

	static String[] serviceValidate(String server, Map<String, String> q) {
		String ticket = q.get("ticket");
		String service = q.get("service");
		String code;
		String[] t = ticket == null ? null : TICKETS.remove(ticket);
		if (blank(ticket) || blank(service)) {
			code = "INVALID_REQUEST";
		} else if (t == null || !t[0].equals(server)) {
			code = "INVALID_TICKET";
		} else if (!t[1].equals(service)) {
			code = "INVALID_SERVICE";
		} else {
			event(server, "validate", t[2], service, "success");
			return reply(200, "application/xml;charset=utf-8", "<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">\n"
				+ "  <cas:authenticationSuccess>\n    <cas:user>" + t[2] + "</cas:user>\n  </cas:authenticationSuccess>\n</cas:serviceResponse>\n");
		}
		event(server, "validate", null, service, code);
		return reply(200, "application/xml;charset=utf-8", "<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">\n"
			+ "  <cas:authenticationFailure code=\"" + code + "\">ticket " + ticket + " not valid for " + service
			+ "</cas:authenticationFailure>\n</cas:serviceResponse>\n");
	}

	static String[] logout(String server, Map<String, String> q) {
		String service = q.get("service");
		event(server, "logout", null, service, null);
		return blank(service) ? reply(200, "text/html;charset=utf-8", "<p>logged out</p>") : new String[]{"302", service, ""};
	}

	static String[] jssdk(Map<String, String> q) throws Exception {
		String appid = q.get("appid");
		String[] app = row("sudi_apps.tsv", appid);
		String[] token = blank(q.get("access_token")) ? new String[0]
			: new String(Base64.getUrlDecoder().decode(q.get("access_token")), StandardCharsets.UTF_8).split("\\|", -1);
		boolean valid = app != null && token.length == 3 && token[0].equals(app[1])
			&& Math.abs(System.currentTimeMillis() - Long.parseLong(token[1])) < 300_000
			&& token[2].equals(hex("MD5", app[1] + token[1] + app[2]));
		event("sudi-weixin", "jssdk", appid, null, valid ? "success" : "invalid access_token");
		if (!valid) {
			return reply(200, "application/json;charset=utf-8", "{\"errcode\":40001,\"errmsg\":\"invalid access_token\"}");
		}
		String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
		String nonce = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
		return reply(200, "application/json;charset=utf-8", "{\"errcode\":0,\"appId\":\"" + appid + "\",\"timestamp\":\"" + timestamp
			+ "\",\"nonceStr\":\"" + nonce + "\",\"signature\":\"" + hex("SHA-1", appid + nonce + timestamp + token[2]) + "\"}");
	}

	static void event(String server, String event, String user, String service, String result) {
		Map<String, String> e = new LinkedHashMap<>();
		e.put("server", server);
		e.put("event", event);
		e.put("user", user);
		e.put("service", service);
		e.put("result", result);
		EVENTS.add(e);
		System.out.println("[cas] " + e);
	}

	static String[] events(String method, String server) {
		List<String> list = new ArrayList<>();
		synchronized (EVENTS) {
			EVENTS.removeIf(e -> method.equals("DELETE") && (server == null || server.equals(e.get("server"))));
			for (Map<String, String> e : EVENTS) {
				if (server == null || server.equals(e.get("server"))) {
					List<String> fields = new ArrayList<>();
					e.forEach((k, v) -> fields.add("\"" + k + "\":" + (v == null ? "null" : "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"") + "\"")));
					list.add("{" + String.join(",", fields) + "}");
				}
			}
		}
		return reply(200, "application/json;charset=utf-8", "[" + String.join(",", list) + "]");
	}

	static void dispatch(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath();
		String[] r;
		try {
			Map<String, String> q = form(ex.getRequestURI().getRawQuery());
			String[] parts = path.split("/");
			if (path.equals("/stub/events")) {
				r = events(ex.getRequestMethod(), q.get("server"));
			} else if (path.equals("/_weixinApi/ordinary/jssdk")) {
				r = jssdk(q);
			} else if (parts.length == 3 && row("servers.tsv", parts[1]) != null && parts[2].equals("login")) {
				r = login(parts[1], q);
			} else if (parts.length == 3 && row("servers.tsv", parts[1]) != null && parts[2].equals("serviceValidate")) {
				r = serviceValidate(parts[1], q);
			} else if (parts.length == 3 && row("servers.tsv", parts[1]) != null && parts[2].equals("logout")) {
				r = logout(parts[1], q);
			} else {
				r = reply(404, "text/plain;charset=utf-8", "not served by the stand-in: " + path);
			}
		} catch (Exception e) {
			e.printStackTrace();
			r = reply(500, "text/plain;charset=utf-8", String.valueOf(e));
		}
		System.out.println("[cas] " + ex.getRequestMethod() + " " + path + " -> " + r[0]);
		byte[] bytes = r[2].getBytes(StandardCharsets.UTF_8);
		if (r[0].equals("302")) {
			ex.getResponseHeaders().set("Location", r[1]);
		} else {
			ex.getResponseHeaders().set("Content-Type", r[1]);
		}
		ex.sendResponseHeaders(Integer.parseInt(r[0]), bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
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

	/** the first row whose first column is key */
	static String[] row(String file, String key) throws IOException {
		for (String[] row : rows(file)) {
			if (row[0].equals(key)) {
				return row;
			}
		}
		return null;
	}

	static Map<String, String> form(String text) {
		Map<String, String> fields = new LinkedHashMap<>();
		for (String part : (text == null ? "" : text).split("&")) {
			int i = part.indexOf('=');
			if (i > 0) {
				fields.put(URLDecoder.decode(part.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	static String hex(String algorithm, String text) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)));
	}

	static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}
}
