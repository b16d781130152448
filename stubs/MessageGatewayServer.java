/*
 * Stand-in for the message gateways this service pushes to (and logs in through): DingTalk's open
 * API, Perfect Campus (完美校园) open API and its JPush gateway, WeiXiao (微校), and the portal (POA)
 * message center. One HTTPS port for all their names (the runs map them to the bind address in
 * /etc/hosts); the Host header tells them apart. A small JDK-only server:
 *   java stubs/MessageGatewayServer.java <bind-address> <port> <keystore.p12> <storepass>
 * oapi.dingtalk.com     GET  /gettoken, /user/getuserinfo, /get_jsapi_ticket
 *                       POST /topapi/v2/user/get, /topapi/message/corpconversation/asyncsend_v2,
 *                            .../getsendprogress, .../getsendresult (form or JSON bodies)
 * open.17wanxiao.com    POST /api/accessToken (authorization_code, refresh_token)
 *                       GET  /api/1/user/info/super;  POST /api/1/message/push
 * jpush.17wanxiao.test  POST /api/jpush (command VCARD_PUSH, data = Base64 of AES/ECB/PKCS5 JSON)
 * open.wecard.qq.com    POST /cgi-bin/oauth2/token, /cgi-bin/notice/send, /connect/oauth2/token,
 *                            /connect/oauth/get-user-info;  GET /connect/oauth/authorize (302)
 * poa.school.test       POST /oauth2/token (client_credentials),
 *                            /apis/messagecenter/v1/poaMessage/messageSend, .../appBatchMessageSend
 *                       GET  .../getMessageCategoryPageList, .../getMessageTypeByCategory
 * ddjd.school.test      POST /openapi/message/push (DDJD campus app template push: MD5 sign of
 *                            appKey + timestamp + noncestr; biz_data openIds of the app's WeChat account)
 * jinzhi.school.test    POST /msgcenter/api/message/send (Jinzhi message platform: headers appId +
 *                            accessToken; MD5 sign of accessToken + schoolCode + first receiver)
 * any host (stand-in only, no real gateway has them)
 *                       GET  /stub/messages[?gateway=&api=&app=&touser=] every message received,
 *                       DELETE /stub/messages[?gateway=] forget them,
 *                       GET  /stub/dingtalk/code?appkey=&userid=        a DingTalk 免登 code,
 *                       GET  /stub/wanxiao/code?client_id=&account=[&redirect_uri=]  an OAuth code,
 *                       GET  /stub/weixiao/code?app_key=&card_number=[&redirect_uri=] a wxcode
 * Tokens, codes and send tasks are made at random and kept in memory (codes 300 s and single use).
 * Each gateway answers errors in its own shape: DingTalk errcode/errmsg (HTTP 200), Perfect Campus
 * errorCode/errorMsg (push: result_code/message), JPush code_/message_, WeiXiao and POA tokens
 * error/error_description, POA APIs code/message (code -1 for an unknown address), DDJD
 * result/message (result "1" only on success, HTTP 200), Jinzhi status/message (status 200 only on
 * success, HTTP 200).
 * Data comes from the tab-separated seed files in stubs/gateway/ (or -Dgateway.data=dir), read on
 * every request: dingtalk_apps, dingtalk_users, wanxiao_clients, wanxiao_users, jpush_apps,
 * weixiao_apps, weixiao_users, poa_clients, poa_message_types, poa_users, ddjd_apps, ddjd_openids,
 * jinzhi_apps, jinzhi_users (.tsv).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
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
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Mimics several campus and enterprise message gateways on one HTTPS port without sending anything
 * on. dispatch parses each exchange into a Request and picks a handler from ROUTES by host and
 * path, or from the /stub paths. It turns the handler's return into JSON, passes a Reply through
 * as it is, and gives a thrown Fail its own status and body. An accepted send reaches no real
 * person: record() only appends it to MESSAGES and prints it, and GET /stub/messages is the only
 * way to see it.
 */
public class MessageGatewayServer {

	static final Path DATA = Paths.get(System.getProperty("gateway.data", "stubs/gateway"));
	static final String DT = "oapi.dingtalk.com";
	static final String WX = "open.17wanxiao.com";
	static final String JP = "jpush.17wanxiao.test";
	static final String WC = "open.wecard.qq.com";
	static final String POA = "poa.school.test";
	static final String DD = "ddjd.school.test";
	static final String JZ = "jinzhi.school.test";
	/** how far the DDJD timestamp may be from the stand-in's clock */
	static final long DDJD_CLOCK_SKEW_SECONDS = 300;
	static final String POA_MSG = "/apis/messagecenter/v1/poaMessage/";
	static final String POA_SEND_SCOPE = "messagecenter:v1:sendMessage";
	static final List<String> POA_SEND_TYPES = List.of("SMS", "MAIL", "WECHAT", "DINGTALK", "SUPERAPP", "WEBSITE");
	static final long CODE_SECONDS = 300;
	static final SecureRandom RANDOM = new SecureRandom();

	/** token value → what it was issued for (kinds: dingtalk, wanxiao, wanxiao-refresh, weixiao, weixiao-user, weixiao-refresh, poa) */
	static final Map<String, Token> TOKENS = new ConcurrentHashMap<>();
	/** access_token → jsapi ticket */
	static final Map<String, String> TICKETS = new ConcurrentHashMap<>();
	/** login codes → who logged in (kinds: dingtalk, wanxiao, weixiao) */
	static final Map<String, Code> CODES = new ConcurrentHashMap<>();
	/** DingTalk send tasks by task_id */
	static final Map<Long, Task> TASKS = new ConcurrentHashMap<>();
	/** POA sendIds already used */
	static final Set<String> SEND_IDS = ConcurrentHashMap.newKeySet();
	/** every message received, oldest first */
	static final List<Map<String, Object>> MESSAGES = Collections.synchronizedList(new ArrayList<>());
	/** ids that differ from one run to the next, so ids kept by the service from an earlier run match nothing */
	static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis());

	/** host + " " + path → handler */
	static final Map<String, Route> ROUTES = new HashMap<>();

	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.err.println("usage: java stubs/MessageGatewayServer.java <bind-address> <port> <keystore.p12> <storepass>");
			System.exit(2);
		}
		int port = Integer.parseInt(args[1]);
		char[] pass = args[3].toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Paths.get(args[2]))) {
			keys.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		// DingTalk, oapi.dingtalk.com
		route(DT, "GET", "/gettoken", MessageGatewayServer::dtToken);
		route(DT, "GET", "/user/getuserinfo", MessageGatewayServer::dtUserInfo);
		route(DT, "POST", "/topapi/v2/user/get", MessageGatewayServer::dtUserGet);
		route(DT, "POST", "/topapi/message/corpconversation/asyncsend_v2", MessageGatewayServer::dtSend);
		// Every task that dtTask accepts gets a finished progress (100 percent, status 2), whereas
		// DingTalk reports how far that task's send has really got. The looked-up task is read
		// only for its checks and shapes none of the answer.
		route(DT, "POST", "/topapi/message/corpconversation/getsendprogress", q -> {
			Task task = dtTask(q);
			return dtOk(map("progress", map("progress_in_percent", 100, "status", 2)));
		});
		route(DT, "POST", "/topapi/message/corpconversation/getsendresult", q -> {
			Task task = dtTask(q);
			// DingTalk leaves out the lists that are empty
			Map<String, Object> result = new LinkedHashMap<>();
			// Only the invalid and unread lists are ever filled, and every delivered user stays
			// unread for good. DingTalk's send result also has read, failed and forbidden lists
			// that change as users read the notice; those never appear here.
			putList(result, "invalid_user_id_list", task.invalid);
			putList(result, "unread_user_id_list", task.delivered);
			return dtOk(map("send_result", result));
		});
		route(DT, "GET", "/get_jsapi_ticket", q -> {
			dtAccess(q);
			String type = q.param("type");
			if (type != null && !type.equals("jsapi")) {
				throw dtFail(40035, "不合法的参数: type " + type);
			}
			return dtOk(map("ticket", TICKETS.computeIfAbsent(q.param("access_token"), k -> random(64)), "expires_in", 7200));
		});

		// Perfect Campus open API, open.17wanxiao.com
		route(WX, "POST", "/api/accessToken", MessageGatewayServer::wxToken);
		route(WX, "GET", "/api/1/user/info/super", q -> {
			Token token = wxAccess(q);
			String[] user = wxUser(token.app, token.user);
			return map("outid", token.user, "name", user == null ? "" : user[2]);
		});
		route(WX, "POST", "/api/1/message/push", MessageGatewayServer::wxPush);

		// Perfect Campus JPush gateway (the URL is api_jpush_url in the wmxy message config)
		route(JP, "POST", "/api/jpush", MessageGatewayServer::jpush);

		// WeiXiao, open.wecard.qq.com
		route(WC, "POST", "/cgi-bin/oauth2/token", MessageGatewayServer::wcToken);
		route(WC, "POST", "/cgi-bin/notice/send", MessageGatewayServer::wcNotice);
		route(WC, "GET", "/connect/oauth/authorize", MessageGatewayServer::wcAuthorize);
		route(WC, "POST", "/connect/oauth2/token", MessageGatewayServer::wcUserToken);
		route(WC, "POST", "/connect/oauth/get-user-info", q -> {
			Map<String, Object> f = fields(q);
			Token token = wcAccess(str(f.get("access_token")), "weixiao-user");
			String[] user = wcUser(token.agent, token.user);
			return map("card_number", token.user, "name", user == null ? "" : user[2], "ocode", token.agent,
				"identity_type", user == null || user.length < 4 ? "" : user[3]);
		});

		// portal (POA) message center, poa.school.test
		route(POA, "POST", "/oauth2/token", MessageGatewayServer::poaToken);
		route(POA, "POST", POA_MSG + "messageSend", MessageGatewayServer::poaSend);
		route(POA, "POST", POA_MSG + "appBatchMessageSend", MessageGatewayServer::poaAppSend);
		route(POA, "GET", POA_MSG + "getMessageCategoryPageList", MessageGatewayServer::poaCategories);
		route(POA, "GET", POA_MSG + "getMessageTypeByCategory", MessageGatewayServer::poaTypes);

		// DDJD campus app (东大金点), ddjd.school.test (the URL is push_url in the ddjd message config)
		route(DD, "POST", "/openapi/message/push", MessageGatewayServer::ddjdPush);

		// Jinzhi message platform (金智消息), jinzhi.school.test (the URL is msgUrl in the jinzhi message config)
		route(JZ, "POST", "/msgcenter/api/message/send", MessageGatewayServer::jinzhiSend);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(args[0], port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", MessageGatewayServer::dispatch);
		server.start();
		System.out.println("MessageGatewayServer listening on " + args[0] + ":" + port + " (https: " + DT + ", " + WX + ", "
			+ JP + ", " + WC + ", " + POA + ", " + DD + ", " + JZ + ")");
	}

	// ================================================================ DingTalk

	/** GET /gettoken?appkey=&appsecret= */
	static Object dtToken(Request q) throws Exception {
		String appkey = q.param("appkey");
		String secret = q.param("appsecret");
		if (blank(appkey)) {
			throw dtFail(40035, "缺少参数 appkey");
		}
		if (blank(secret)) {
			throw dtFail(40035, "缺少参数 appsecret");
		}
		String[] app = row("dingtalk_apps.tsv", 0, appkey);
		if (app == null || !app[1].equals(secret)) {
			throw dtFail(40089, "不合法的corpid或corpsecret");
		}
		String value = random(32);
		TOKENS.put(value, new Token("dingtalk", appkey, app[3], null, now() + 7200));
		return dtOk(map("access_token", value, "expires_in", 7200));
	}

	/** the access_token of the request, a DingTalk one */
	static Token dtAccess(Request q) throws Fail {
		String value = q.param("access_token");
		if (blank(value)) {
			throw dtFail(40014, "不合法的access_token");
		}
		Token token = TOKENS.get(value);
		if (token == null || !token.kind.equals("dingtalk")) {
			throw dtFail(40014, "不合法的access_token");
		}
		if (token.expires < now()) {
			throw dtFail(42001, "access_token超时");
		}
		return token;
	}

	/** GET /user/getuserinfo?access_token=&code= (the 免登 code from /stub/dingtalk/code) */
	static Object dtUserInfo(Request q) throws Exception {
		Token token = dtAccess(q);
		String value = q.param("code");
		if (blank(value)) {
			throw dtFail(40035, "缺少参数 code");
		}
		Code code = CODES.remove(value);
		if (code == null || !code.kind.equals("dingtalk") || !code.app.equals(token.agent) || code.expires < now()) {
			throw dtFail(40078, "不存在的临时授权码");
		}
		String[] user = dtUser(token.agent, code.user);
		// deviceId is new random text on each call, and is_sys / sys_level are fixed at false / 0
		// for every user. DingTalk gives the member's real device and admin level.
		return dtOk(map("userid", code.user, "name", user == null ? "" : user[2], "deviceId", random(16),
			"is_sys", false, "sys_level", 0));
	}

	/** POST /topapi/v2/user/get?access_token= {userid, language} */
	static Object dtUserGet(Request q) throws Exception {
		Token token = dtAccess(q);
		Map<String, Object> f = dtFields(q);
		String userid = str(f.get("userid"));
		if (blank(userid)) {
			throw dtFail(40035, "缺少参数 userid");
		}
		String[] user = dtUser(token.agent, userid);
		if (user == null) {
			throw dtFail(60121, "找不到该用户");
		}
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("userid", userid);
		// Besides userid, name and job_number, which come from the seed, every field of this
		// answer is fixed or made up. unionid is hex of the userid's String hash, and avatar and
		// title are empty. Department is always [1], and active, admin, boss and real_authed are
		// the same for everyone, where DingTalk returns the member's actual profile.
		result.put("unionid", "union" + Integer.toHexString(userid.hashCode()));
		result.put("name", user[2]);
		result.put("avatar", "");
		if (user.length > 3 && !user[3].isEmpty()) {
			result.put("job_number", user[3]);
		}
		result.put("title", "");
		result.put("dept_id_list", List.of(1));
		result.put("active", true);
		result.put("admin", false);
		result.put("boss", false);
		result.put("real_authed", true);
		return dtOk(map("result", result));
	}

	/** POST /topapi/message/corpconversation/asyncsend_v2?access_token= {agent_id, userid_list, dept_id_list, to_all_user, msg} */
	static Object dtSend(Request q) throws Exception {
		Token token = dtAccess(q);
		Map<String, Object> f = dtFields(q);
		String[] app = row("dingtalk_apps.tsv", 0, token.app);
		dtAgent(f, app);
		Object msgValue = f.get("msg");
		Map<String, Object> msg;
		if (msgValue instanceof Map) {
			msg = cast(msgValue);
		} else if (blank(str(msgValue))) {
			throw dtFail(40035, "缺少参数 msg");
		} else {
			Object parsed;
			try {
				parsed = new JsonReader(str(msgValue)).read();
			} catch (RuntimeException e) {
				String text = str(msgValue);
				throw dtFail(34014, "会话消息的json结构无效或不完整: msg is not JSON (" + e.getMessage() + "): "
					+ (text.length() > 80 ? text.substring(0, 80) + "..." : text));
			}
			if (!(parsed instanceof Map)) {
				throw dtFail(34014, "会话消息的json结构无效或不完整: msg is not a JSON object");
			}
			msg = cast(parsed);
		}
		dtCheckMsg(msg);
		List<String> members = new ArrayList<>();
		for (String[] row : rows("dingtalk_users.tsv")) {
			if (row[0].equals(app[3])) {
				members.add(row[1]);
			}
		}
		List<String> delivered = new ArrayList<>();
		List<String> invalid = new ArrayList<>();
		String useridList = listText(f.get("userid_list"));
		for (String user : split(useridList)) {
			if (members.contains(user)) {
				if (!delivered.contains(user)) {
					delivered.add(user);
				}
			} else if (!invalid.contains(user)) {
				invalid.add(user);
			}
		}
		if (delivered.size() + invalid.size() > 5000) {
			throw dtFail(40032, "不合法的UserID列表长度");
		}
		if ("true".equals(str(f.get("to_all_user")))) {
			for (String user : members) {
				if (!delivered.contains(user)) {
					delivered.add(user);
				}
			}
		}
		if (!blank(listText(f.get("dept_id_list"))) && delivered.isEmpty()) {
			// departments are not in the seed
			throw dtFail(40035, "不合法的参数: dept_id_list (the stand-in knows no departments)");
		}
		if (delivered.isEmpty()) {
			throw invalid.isEmpty() ? dtFail(40032, "不合法的UserID列表长度: no receiver")
				: dtFail(33012, "无效的USERID: " + String.join(",", invalid));
		}
		long taskId = IDS.incrementAndGet();
		TASKS.put(taskId, new Task(token.app, app[2], delivered, invalid));
		Map<String, Object> message = record("dingtalk", "asyncsend_v2", token.app, String.join(",", delivered), invalid, msg);
		message.put("agent_id", app[2]);
		message.put("task_id", taskId);
		return dtOk(map("task_id", taskId));
	}

	/** agent_id must be the agent of the app whose token this is */
	static void dtAgent(Map<String, Object> f, String[] app) throws Fail {
		String agent = str(f.get("agent_id"));
		if (blank(agent)) {
			throw dtFail(40035, "缺少参数 agent_id");
		}
		if (!agent.equals(app[2])) {
			throw dtFail(40056, "不合法的agentid: " + agent);
		}
	}

	/** the message body of a work notice, as DingTalk's "消息类型与数据格式" describes it */
	static void dtCheckMsg(Map<String, Object> msg) throws Fail {
		String type = str(msg.get("msgtype"));
		List<String> types = List.of("text", "image", "voice", "file", "link", "oa", "markdown", "action_card");
		if (!types.contains(type)) {
			throw dtFail(34004, "无效的会话消息的类型: " + type);
		}
		if (!(msg.get(type) instanceof Map)) {
			throw dtFail(34014, "会话消息的json结构无效或不完整: " + type + " missing");
		}
		Map<String, Object> body = cast(msg.get(type));
		String[] required;
		switch (type) {
			case "text": required = new String[]{"content"}; break;
			case "link": required = new String[]{"messageUrl", "title", "text"}; break;
			case "markdown": required = new String[]{"title", "text"}; break;
			case "action_card": required = new String[]{"title", "markdown"}; break;
			case "oa": required = new String[]{"message_url", "body"}; break;
			default: required = new String[]{"media_id"};
		}
		for (String field : required) {
			Object value = body.get(field);
			if (value == null || (value instanceof String && blank((String) value))) {
				throw dtFail(type.equals("link") && field.equals("messageUrl") ? 34009 : 34014,
					(type.equals("link") && field.equals("messageUrl") ? "链接内容不能为空: " : "会话消息的json结构无效或不完整: ")
						+ type + "." + field);
			}
		}
		String title = str(body.get("title"));
		if (title != null && title.length() > 64 && !type.equals("link")) {
			throw dtFail(34016, "消息内容长度超过限制: title");
		}
	}

	/** the task named by task_id, sent by the agent of this token's app */
	static Task dtTask(Request q) throws Exception {
		Token token = dtAccess(q);
		Map<String, Object> f = dtFields(q);
		dtAgent(f, row("dingtalk_apps.tsv", 0, token.app));
		String taskId = str(f.get("task_id"));
		if (blank(taskId)) {
			throw dtFail(40035, "缺少参数 task_id");
		}
		Task task;
		try {
			task = TASKS.get(Long.parseLong(taskId.trim()));
		} catch (NumberFormatException e) {
			throw dtFail(40035, "不合法的参数: task_id " + taskId);
		}
		if (task == null || !task.appkey.equals(token.app)) {
			throw dtFail(40035, "不合法的参数: task_id " + taskId + " (no such task of this agent)");
		}
		if (task.created + 24 * 3600 < now()) {
			throw dtFail(40035, "不合法的参数: task_id " + taskId + " (older than 24 hours)");
		}
		return task;
	}

	/** query parameters and the form or JSON body of a topapi call (DingTalk takes both) */
	static Map<String, Object> dtFields(Request q) throws Fail {
		try {
			return fields(q);
		} catch (IllegalArgumentException e) {
			throw dtFail(40035, "不合法的参数: body is not JSON (" + e.getMessage() + ")");
		}
	}

	static String[] dtUser(String corp, String userid) throws IOException {
		for (String[] row : rows("dingtalk_users.tsv")) {
			if (row[0].equals(corp) && row[1].equals(userid)) {
				return row;
			}
		}
		return null;
	}

	static Map<String, Object> dtOk(Map<String, Object> fields) {
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("errcode", 0);
		answer.putAll(fields);
		answer.put("errmsg", "ok");
		answer.put("request_id", random(12).toLowerCase());
		return answer;
	}

	static Fail dtFail(int errcode, String errmsg) {
		return new Fail(200, map("errcode", errcode, "errmsg", errmsg, "request_id", random(12).toLowerCase()));
	}

	/** stand-in only: GET /stub/dingtalk/code?appkey=&userid= gives the code DingTalk's JSAPI would give that member */
	static Object dtIssueCode(Request q) throws Exception {
		String[] app = row("dingtalk_apps.tsv", 0, q.param("appkey"));
		if (app == null) {
			throw new Fail(400, map("error", "unknown appkey " + q.param("appkey")));
		}
		if (dtUser(app[3], q.param("userid")) == null) {
			throw new Fail(400, map("error", "userid " + q.param("userid") + " is not a member of corp " + app[3]));
		}
		String code = random(32);
		CODES.put(code, new Code("dingtalk", app[3], q.param("userid"), null, now() + CODE_SECONDS));
		return map("code", code, "expires_in", CODE_SECONDS, "corp_id", app[3]);
	}

	// ================================================================ Perfect Campus

	/** POST /api/accessToken {client_id, client_secret, grant_type, code + redirect_uri | refresh_token} */
	static Object wxToken(Request q) throws Exception {
		Map<String, Object> f = wxFields(q);
		String clientId = str(f.get("client_id"));
		String secret = str(f.get("client_secret"));
		String grant = str(f.get("grant_type"));
		if (blank(clientId) || blank(secret)) {
			throw wxFail(400, "invalid_request", "client_id and client_secret are required");
		}
		String[] client = row("wanxiao_clients.tsv", 0, clientId);
		if (client == null || !client[1].equals(secret)) {
			throw wxFail(401, "invalid_client", "client_id or client_secret is wrong");
		}
		String user;
		if ("authorization_code".equals(grant)) {
			String value = str(f.get("code"));
			String redirect = str(f.get("redirect_uri"));
			if (blank(value)) {
				throw wxFail(400, "invalid_request", "code is required");
			}
			if (blank(redirect)) {
				throw wxFail(400, "invalid_request", "redirect_uri is required");
			}
			Code code = CODES.remove(value);
			if (code == null || !code.kind.equals("wanxiao") || !code.app.equals(clientId) || code.expires < now()) {
				throw wxFail(400, "invalid_grant", "code is invalid or expired");
			}
			if (code.redirect != null && !code.redirect.equals(redirect)) {
				throw wxFail(400, "invalid_grant", "redirect_uri does not match the one the code was issued for");
			}
			user = code.user;
		} else if ("refresh_token".equals(grant)) {
			String value = str(f.get("refresh_token"));
			Token refresh = blank(value) ? null : TOKENS.get(value);
			if (refresh == null || !refresh.kind.equals("wanxiao-refresh") || !refresh.app.equals(clientId)
				|| refresh.expires < now()) {
				throw wxFail(400, "invalid_grant", "refresh_token is invalid or expired");
			}
			TOKENS.remove(value);
			user = refresh.user;
		} else {
			throw wxFail(400, "unsupported_grant_type", "grant_type " + grant + " is not supported");
		}
		String access = random(40);
		String refresh = random(40);
		TOKENS.put(access, new Token("wanxiao", clientId, null, user, now() + 3600));
		TOKENS.put(refresh, new Token("wanxiao-refresh", clientId, null, user, now() + 604800));
		return map("access_token", access, "token_type", "bearer", "expires_in", 3600, "refresh_token", refresh);
	}

	static Token wxAccess(Request q) throws Fail {
		String value = q.param("access_token");
		if (blank(value)) {
			throw wxFail(401, "invalid_token", "access_token is required");
		}
		Token token = TOKENS.get(value);
		if (token == null || !token.kind.equals("wanxiao")) {
			throw wxFail(401, "invalid_token", "access_token is invalid");
		}
		if (token.expires < now()) {
			throw wxFail(401, "expired_token", "access_token has expired");
		}
		return token;
	}

	/** POST /api/1/message/push?access_token= {title, icon, url}: a message to the user of the token */
	static Object wxPush(Request q) throws Exception {
		Token token;
		try {
			token = wxAccess(q);
		} catch (Fail f) {
			return map("result_code", "40001", "message", f.body.get("errorMsg"));
		}
		Map<String, Object> f;
		try {
			f = fields(q);
		} catch (IllegalArgumentException e) {
			return map("result_code", "40002", "message", "body is not JSON: " + e.getMessage());
		}
		String title = str(f.get("title"));
		if (blank(title)) {
			return map("result_code", "40002", "message", "title is required");
		}
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("title", title);
		body.put("icon", str(f.get("icon")));
		body.put("url", str(f.get("url")));
		Map<String, Object> message = record("wanxiao", "message/push", token.app, token.user, null, body);
		return map("result_code", "0", "message", "success", "msg_id", String.valueOf(message.get("id")));
	}

	static String[] wxUser(String clientId, String outid) throws IOException {
		for (String[] row : rows("wanxiao_users.tsv")) {
			if (row[0].equals(clientId) && row[1].equals(outid)) {
				return row;
			}
		}
		return null;
	}

	static Map<String, Object> wxFields(Request q) throws Fail {
		try {
			return fields(q);
		} catch (IllegalArgumentException e) {
			throw wxFail(400, "invalid_request", "body is not JSON: " + e.getMessage());
		}
	}

	static Fail wxFail(int status, String code, String message) {
		return new Fail(status, map("errorCode", code, "errorMsg", message));
	}

	/** stand-in only: GET /stub/wanxiao/code?client_id=&account=[&redirect_uri=], the code Perfect Campus' login page would give */
	static Object wxIssueCode(Request q) throws Exception {
		String clientId = q.param("client_id");
		if (row("wanxiao_clients.tsv", 0, clientId) == null) {
			throw new Fail(400, map("error", "unknown client_id " + clientId));
		}
		if (wxUser(clientId, q.param("account")) == null) {
			throw new Fail(400, map("error", "account " + q.param("account") + " is not a user of " + clientId));
		}
		String code = random(32);
		CODES.put(code, new Code("wanxiao", clientId, q.param("account"), q.param("redirect_uri"), now() + CODE_SECONDS));
		return map("code", code, "expires_in", CODE_SECONDS);
	}

	// ================================================================ Perfect Campus JPush

	/**
	 * POST /api/jpush {command: VCARD_PUSH, data}: data is Base64 of the AES/ECB/PKCS5 encryption (key
	 * from jpush_apps.tsv) of {title, content, outid, icon, appName, url, sendTime}. The key that
	 * opens it must be the key of the appName inside.
	 */
	static Object jpush(Request q) throws Exception {
		Map<String, Object> f;
		try {
			f = fields(q);
		} catch (IllegalArgumentException e) {
			return jpFail("1001", "body is not JSON: " + e.getMessage());
		}
		String command = str(f.get("command"));
		String data = str(f.get("data"));
		if (blank(command)) {
			return jpFail("1001", "command is required");
		}
		if (!command.equals("VCARD_PUSH")) {
			return jpFail("1004", "unknown command " + command);
		}
		if (blank(data)) {
			return jpFail("1001", "data is required");
		}
		byte[] sealed;
		try {
			sealed = Base64.getDecoder().decode(data);
		} catch (IllegalArgumentException e) {
			return jpFail("1002", "data is not Base64: " + e.getMessage());
		}
		String[] app = null;
		Map<String, Object> payload = null;
		String mismatch = null;
		for (String[] row : rows("jpush_apps.tsv")) {
			String text;
			try {
				Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(row[1].getBytes(StandardCharsets.UTF_8), "AES"));
				text = new String(cipher.doFinal(sealed), StandardCharsets.UTF_8);
			} catch (Exception e) {
				continue;
			}
			Object parsed;
			try {
				parsed = new JsonReader(text).read();
			} catch (RuntimeException e) {
				continue;
			}
			if (!(parsed instanceof Map)) {
				continue;
			}
			Map<String, Object> json = cast(parsed);
			if (row[0].equals(str(json.get("appName")))) {
				app = row;
				payload = json;
				break;
			}
			mismatch = "data opens with the key of " + row[0] + " but names appName " + json.get("appName");
		}
		if (payload == null) {
			return jpFail("1002", mismatch != null ? mismatch : "data cannot be decrypted with the key of any app");
		}
		for (String field : new String[]{"title", "content", "outid", "icon", "appName"}) {
			if (blank(str(payload.get(field)))) {
				return jpFail("1001", field + " is required");
			}
		}
		String outid = str(payload.get("outid"));
		if (wxUser(app[2], outid) == null) {
			return jpFail("1003", "outid " + outid + " is not a user of " + app[0]);
		}
		String sendTime = str(payload.get("sendTime"));
		if (!blank(sendTime)) {
			try {
				LocalDateTime.parse(sendTime, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
			} catch (DateTimeParseException e) {
				return jpFail("1001", "sendTime must be yyyy-MM-dd HH:mm:ss");
			}
		}
		Map<String, Object> message = record("jpush", "VCARD_PUSH", app[0], outid, null, payload);
		return map("code_", "0", "message_", "success", "data_", map("msgId", String.valueOf(message.get("id"))));
	}

	static Map<String, Object> jpFail(String code, String message) {
		return map("code_", code, "message_", message);
	}

	// ================================================================ WeiXiao

	/** POST /cgi-bin/oauth2/token {app_key, app_secret, grant_type: client_credentials, scope, ocode} */
	static Object wcToken(Request q) throws Exception {
		Map<String, Object> f = wcFields(q);
		String[] app = wcApp(f);
		String grant = str(f.get("grant_type"));
		if (!"client_credentials".equals(grant)) {
			throw wcFail(400, "unsupported_grant_type", "Unsupported grant type: " + grant);
		}
		String ocode = str(f.get("ocode"));
		if (blank(ocode) || !ocode.equals(app[2])) {
			throw wcFail(400, "invalid_request", "ocode " + ocode + " is not the school of this app");
		}
		String scope = str(f.get("scope"));
		List<String> allowed = split(app.length > 3 ? app[3] : "");
		if (blank(scope)) {
			throw wcFail(400, "invalid_scope", "scope is required");
		}
		for (String s : split(scope)) {
			if (!allowed.contains(s)) {
				throw wcFail(403, "access_denied", "Unauthorized scope: " + s);
			}
		}
		String value = random(40);
		TOKENS.put(value, new Token("weixiao", app[0], app[2], null, now() + 7200));
		return map("access_token", value, "token_type", "Bearer", "expires_in", 7200, "scope", scope);
	}

	/** POST /cgi-bin/notice/send?access_token= {cards: JSON array of card numbers, title, content, sender} */
	static Object wcNotice(Request q) throws Exception {
		Map<String, Object> f = wcFields(q);
		Token token = wcAccess(first(q.param("access_token"), str(f.get("access_token"))), "weixiao");
		Object cardsValue = f.get("cards");
		List<String> cards = new ArrayList<>();
		if (cardsValue instanceof List) {
			for (Object card : (List<?>) cardsValue) {
				cards.add(str(card));
			}
		} else {
			String text = str(cardsValue);
			if (blank(text)) {
				throw wcFail(400, "invalid_request", "cards is required");
			}
			Object parsed;
			try {
				parsed = new JsonReader(text).read();
			} catch (RuntimeException e) {
				throw wcFail(400, "invalid_request", "cards must be a JSON array of card numbers");
			}
			if (!(parsed instanceof List)) {
				throw wcFail(400, "invalid_request", "cards must be a JSON array of card numbers");
			}
			for (Object card : (List<?>) parsed) {
				cards.add(str(card));
			}
		}
		for (String field : new String[]{"title", "content", "sender"}) {
			if (blank(str(f.get(field)))) {
				throw wcFail(400, "invalid_request", field + " is required");
			}
		}
		List<String> valid = new ArrayList<>();
		List<String> invalid = new ArrayList<>();
		for (String card : cards) {
			if (card != null && wcUser(token.agent, card) != null) {
				valid.add(card);
			} else {
				invalid.add(String.valueOf(card));
			}
		}
		if (valid.isEmpty()) {
			throw wcFail(400, "invalid_cards", invalid.isEmpty() ? "cards is empty"
				: "no card holder of school " + token.agent + ": " + String.join(",", invalid));
		}
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("cards", cards);
		body.put("title", str(f.get("title")));
		body.put("content", str(f.get("content")));
		body.put("sender", str(f.get("sender")));
		if (f.get("url") != null) {
			body.put("url", str(f.get("url")));
		}
		Map<String, Object> message = record("weixiao", "notice/send", token.app, String.join(",", valid), invalid, body);
		Map<String, Object> answer = map("message", String.valueOf(message.get("id")));
		if (!invalid.isEmpty()) {
			answer.put("invalid_cards", invalid);
		}
		return answer;
	}

	/** GET /connect/oauth/authorize?app_key=&response_type=code&scope=&ocode=&redirect_uri=&state=[&login_hint=card] → 302 ?wxcode=&state= */
	static Object wcAuthorize(Request q) throws Exception {
		String[] app = row("weixiao_apps.tsv", 0, q.param("app_key"));
		if (app == null) {
			return new Reply(400, json(map("error", "invalid_client", "error_description", "unknown app_key " + q.param("app_key"))), null);
		}
		if (!"code".equals(q.param("response_type"))) {
			return new Reply(400, json(map("error", "unsupported_response_type", "error_description", "response_type must be code")), null);
		}
		String scope = q.param("scope");
		if (!"snsapi_base".equals(scope) && !"snsapi_userinfo".equals(scope)) {
			return new Reply(400, json(map("error", "invalid_scope", "error_description", "scope must be snsapi_base or snsapi_userinfo")), null);
		}
		if (!app[2].equals(q.param("ocode"))) {
			return new Reply(400, json(map("error", "invalid_request", "error_description", "ocode " + q.param("ocode") + " is not the school of this app")), null);
		}
		String redirect = q.param("redirect_uri");
		if (blank(redirect) || !(redirect.startsWith("http://") || redirect.startsWith("https://"))) {
			return new Reply(400, json(map("error", "invalid_request", "error_description", "redirect_uri must be an http(s) address")), null);
		}
		String user = q.param("login_hint");
		if (user == null) {
			// No login page is shown here. Without login_hint, the first card holder of the app's
			// school in weixiao_users.tsv is taken as the logged-in user, where WeiXiao's
			// authorize page has the person sign in.
			for (String[] row : rows("weixiao_users.tsv")) {
				if (row[0].equals(app[2])) {
					user = row[1];
					break;
				}
			}
		}
		if (user == null || wcUser(app[2], user) == null) {
			return new Reply(400, json(map("error", "access_denied", "error_description", "no card holder " + user + " of school " + app[2])), null);
		}
		String code = random(32);
		CODES.put(code, new Code("weixiao", app[0], user, redirect, now() + CODE_SECONDS));
		String state = q.raw.getOrDefault("state", "");
		String fragment = "";
		int hash = redirect.indexOf('#');
		if (hash >= 0) {
			fragment = redirect.substring(hash);
			redirect = redirect.substring(0, hash);
		}
		return new Reply(302, "", redirect + (redirect.contains("?") ? "&" : "?") + "wxcode=" + code + "&state=" + state + fragment);
	}

	/** POST /connect/oauth2/token {wxcode, app_key, app_secret, grant_type: authorization_code, redirect_uri} */
	static Object wcUserToken(Request q) throws Exception {
		Map<String, Object> f = wcFields(q);
		String[] app = wcApp(f);
		String grant = str(f.get("grant_type"));
		String user;
		if ("authorization_code".equals(grant)) {
			String value = first(str(f.get("wxcode")), str(f.get("code")));
			if (blank(value)) {
				throw wcFail(400, "invalid_request", "wxcode is required");
			}
			Code code = CODES.remove(value);
			if (code == null || !code.kind.equals("weixiao") || !code.app.equals(app[0]) || code.expires < now()) {
				throw wcFail(400, "invalid_grant", "wxcode is invalid or expired");
			}
			String redirect = str(f.get("redirect_uri"));
			if (code.redirect != null && !code.redirect.equals(redirect)) {
				throw wcFail(400, "invalid_grant", "redirect_uri does not match the authorize request");
			}
			user = code.user;
		} else if ("refresh_token".equals(grant)) {
			String value = str(f.get("refresh_token"));
			Token refresh = blank(value) ? null : TOKENS.get(value);
			if (refresh == null || !refresh.kind.equals("weixiao-refresh") || !refresh.app.equals(app[0]) || refresh.expires < now()) {
				throw wcFail(400, "invalid_grant", "refresh_token is invalid or expired");
			}
			TOKENS.remove(value);
			user = refresh.user;
		} else {
			throw wcFail(400, "unsupported_grant_type", "Unsupported grant type: " + grant);
		}
		String access = random(40);
		String refresh = random(40);
		TOKENS.put(access, new Token("weixiao-user", app[0], app[2], user, now() + 7200));
		TOKENS.put(refresh, new Token("weixiao-refresh", app[0], app[2], user, now() + 30 * 24 * 3600));
		return map("access_token", access, "token_type", "Bearer", "expires_in", 7200, "refresh_token", refresh, "scope", "snsapi_userinfo");
	}

	/** the app named by app_key, whose app_secret is right */
	static String[] wcApp(Map<String, Object> f) throws Exception {
		String appKey = str(f.get("app_key"));
		String secret = str(f.get("app_secret"));
		if (blank(appKey) || blank(secret)) {
			throw wcFail(400, "invalid_request", "app_key and app_secret are required");
		}
		String[] app = row("weixiao_apps.tsv", 0, appKey);
		if (app == null || !app[1].equals(secret)) {
			throw wcFail(401, "invalid_client", "Bad client credentials");
		}
		return app;
	}

	static Token wcAccess(String value, String kind) throws Fail {
		if (blank(value)) {
			throw wcFail(401, "invalid_request", "access_token is required");
		}
		Token token = TOKENS.get(value);
		if (token == null || !token.kind.equals(kind)) {
			throw wcFail(401, "invalid_token", "Invalid access token");
		}
		if (token.expires < now()) {
			throw wcFail(401, "invalid_token", "Access token expired");
		}
		return token;
	}

	static String[] wcUser(String ocode, String card) throws IOException {
		for (String[] row : rows("weixiao_users.tsv")) {
			if (row[0].equals(ocode) && row[1].equals(card)) {
				return row;
			}
		}
		return null;
	}

	static Map<String, Object> wcFields(Request q) throws Fail {
		try {
			return fields(q);
		} catch (IllegalArgumentException e) {
			throw wcFail(400, "invalid_request", "body is not JSON: " + e.getMessage());
		}
	}

	static Fail wcFail(int status, String error, String description) {
		return new Fail(status, map("error", error, "error_description", description));
	}

	/** stand-in only: GET /stub/weixiao/code?app_key=&card_number=[&redirect_uri=], the wxcode the authorize page would give */
	static Object wcIssueCode(Request q) throws Exception {
		String[] app = row("weixiao_apps.tsv", 0, q.param("app_key"));
		if (app == null) {
			throw new Fail(400, map("error", "unknown app_key " + q.param("app_key")));
		}
		if (wcUser(app[2], q.param("card_number")) == null) {
			throw new Fail(400, map("error", "card_number " + q.param("card_number") + " is not a card holder of school " + app[2]));
		}
		String code = random(32);
		CODES.put(code, new Code("weixiao", app[0], q.param("card_number"), q.param("redirect_uri"), now() + CODE_SECONDS));
		return map("wxcode", code, "expires_in", CODE_SECONDS);
	}

	// ================================================================ portal (POA) message center

	/** POST /oauth2/token {grant_type: client_credentials, client_id, client_secret, scope} (or HTTP Basic) */
	static Object poaToken(Request q) throws Exception {
		Map<String, Object> f;
		try {
			f = fields(q);
		} catch (IllegalArgumentException e) {
			throw new Fail(400, map("error", "invalid_request", "error_description", "body: " + e.getMessage()));
		}
		String clientId = str(f.get("client_id"));
		String secret = str(f.get("client_secret"));
		String basic = q.authorization;
		if (blank(clientId) && basic != null && basic.regionMatches(true, 0, "Basic ", 0, 6)) {
			String pair = new String(Base64.getDecoder().decode(basic.substring(6).trim()), StandardCharsets.UTF_8);
			int colon = pair.indexOf(':');
			clientId = colon < 0 ? pair : pair.substring(0, colon);
			secret = colon < 0 ? "" : pair.substring(colon + 1);
		}
		if (!"client_credentials".equals(str(f.get("grant_type")))) {
			throw new Fail(400, map("error", "unsupported_grant_type", "error_description", "Unsupported grant type: " + f.get("grant_type")));
		}
		String[] client = blank(clientId) ? null : row("poa_clients.tsv", 0, clientId);
		if (client == null || !client[1].equals(secret)) {
			throw new Fail(401, map("error", "invalid_client", "error_description", "Bad client credentials"));
		}
		List<String> allowed = split(client[2]);
		String scope = str(f.get("scope"));
		List<String> granted = blank(scope) ? allowed : split(scope);
		for (String s : granted) {
			if (!allowed.contains(s)) {
				throw new Fail(400, map("error", "invalid_scope", "error_description", "Invalid scope: " + s));
			}
		}
		String value = random(36);
		TOKENS.put(value, new Token("poa", clientId, String.join(",", granted), null, now() + 7200));
		return map("access_token", value, "token_type", "bearer", "expires_in", 7200, "scope", String.join(",", granted));
	}

	/** the token in the Authorization header ("Bearer t", or the bare token), holding a scope that starts with prefix */
	static Token poaAccess(Request q, String scopePrefix) throws Fail {
		String header = q.authorization;
		if (blank(header)) {
			throw new Fail(401, map("error", "unauthorized", "error_description", "Full authentication is required to access this resource"));
		}
		String value = header.trim();
		boolean bearer = value.regionMatches(true, 0, "Bearer ", 0, 7);
		if (bearer) {
			value = value.substring(7).trim();
		}
		Token token = TOKENS.get(value);
		if (token == null || !token.kind.equals("poa")) {
			throw new Fail(401, map("error", "invalid_token", "error_description", "Invalid access token"));
		}
		if (token.expires < now()) {
			throw new Fail(401, map("error", "invalid_token", "error_description", "Access token expired"));
		}
		boolean scoped = false;
		for (String s : split(token.agent)) {
			scoped |= s.startsWith(scopePrefix);
		}
		if (!scoped) {
			throw new Fail(403, map("error", "insufficient_scope", "error_description", "Insufficient scope for this resource"));
		}
		q.bearer = bearer;
		return token;
	}

	/** POST .../poaMessage/messageSend (JSON, SendMessageDTO) */
	static Object poaSend(Request q) throws Exception {
		Token token = poaAccess(q, POA_SEND_SCOPE);
		Map<String, Object> body = poaBody(q);
		String[] type = poaType(token, body);
		List<String> sendTypes = poaSendTypes(body, type);
		String toPersons = str(body.get("toPersons"));
		List<String> valid = new ArrayList<>();
		List<String> invalid = new ArrayList<>();
		for (String account : split(toPersons)) {
			String[] user = row("poa_users.tsv", 0, account);
			if (user == null) {
				invalid.add(account);
			} else if (sendTypes.equals(List.of("SMS")) && (user.length < 3 || blank(user[2]))) {
				invalid.add(account);
			} else if (!valid.contains(account)) {
				valid.add(account);
			}
		}
		boolean others = false;
		for (String field : new String[]{"toDepts", "toGroups", "toEmails", "toPhones"}) {
			others |= !blank(str(body.get(field)));
		}
		if (valid.isEmpty() && !others) {
			throw new Fail(400, map("code", 4004, "message", invalid.isEmpty() ? "接收人不能为空"
				: "接收人不存在: " + String.join(",", invalid), "data", null));
		}
		Map<String, Object> data = poaData(body, type);
		String sendId = poaSendId(body);
		Map<String, Object> message = record("poa", "messageSend", str(body.get("appId")), String.join(",", valid), invalid, body);
		message.put("client_id", token.app);
		message.put("sendId", sendId);
		message.put("sendType", sendTypes);
		message.put("authorization", q.bearer ? "Bearer" : "bare token");
		return map("code", 0, "message", "success", "data", map("sendId", sendId));
	}

	/** POST .../poaMessage/appBatchMessageSend (JSON, SendAppMessageDTO: all | clientIds | tags) */
	static Object poaAppSend(Request q) throws Exception {
		Token token = poaAccess(q, POA_SEND_SCOPE);
		Map<String, Object> body = poaBody(q);
		String[] type = poaType(token, body);
		if (!split(type[5]).contains("SUPERAPP")) {
			throw new Fail(400, map("code", 4003, "message", "消息类型 " + type[3] + " 未配置发送方式 SUPERAPP", "data", null));
		}
		boolean all = Boolean.TRUE.equals(body.get("all"));
		if (!all && blank(str(body.get("clientIds"))) && blank(str(body.get("tags")))) {
			throw new Fail(400, map("code", 4004, "message", "all、clientIds、tags 不能同时为空", "data", null));
		}
		poaData(body, type);
		String sendId = poaSendId(body);
		String to = all ? "@all" : first(str(body.get("clientIds")), "tags:" + str(body.get("tags")));
		Map<String, Object> message = record("poa", "appBatchMessageSend", str(body.get("appId")), to, null, body);
		message.put("client_id", token.app);
		message.put("sendId", sendId);
		message.put("authorization", q.bearer ? "Bearer" : "bare token");
		return map("code", 0, "message", "success", "data", map("sendId", sendId));
	}

	/** GET .../getMessageCategoryPageList?name=&pageIndex=&pageSize= (categories of this client's apps) */
	static Object poaCategories(Request q) throws Exception {
		Token token = poaAccess(q, "messagecenter:");
		String name = q.param("name");
		Map<String, Map<String, Object>> found = new LinkedHashMap<>();
		for (String[] type : poaTypes(token)) {
			if ((blank(name) || type[2].contains(name)) && !found.containsKey(type[1])) {
				found.put(type[1], map("code", type[1], "name", type[2]));
			}
		}
		return poaPage(new ArrayList<>(found.values()), q);
	}

	/** GET .../getMessageTypeByCategory?messageCategoryName=&messageCategorycode=&pageIndex=&pageSize= */
	static Object poaTypes(Request q) throws Exception {
		Token token = poaAccess(q, "messagecenter:");
		String name = q.param("messageCategoryName");
		String code = first(q.param("messageCategorycode"), q.param("messageCategoryCode"));
		List<Object> items = new ArrayList<>();
		for (String[] type : poaTypes(token)) {
			if ((blank(name) || type[2].equals(name)) && (blank(code) || type[1].equals(code))) {
				items.add(map("appId", type[0], "messageCategoryCode", type[1], "messageCategoryName", type[2],
					"messageTypeCode", type[3], "messageTypeName", type[4], "sendTypes", split(type[5])));
			}
		}
		return poaPage(items, q);
	}

	static Object poaPage(List<Object> items, Request q) {
		int index = 0;
		int size = 10;
		try {
			index = Math.max(0, Integer.parseInt(first(q.param("pageIndex"), "0")));
			size = Math.max(1, Integer.parseInt(first(q.param("pageSize"), "10")));
		} catch (NumberFormatException e) {
			return new Reply(400, json(map("code", 4000, "message", "pageIndex / pageSize must be numbers", "data", null)), null);
		}
		List<Object> page = new ArrayList<>();
		for (int i = index * size; i < items.size() && i < (index + 1) * size; i++) {
			page.add(items.get(i));
		}
		return map("code", 0, "message", "success", "data", map("totalCount", items.size(), "pageIndex", index,
			"pageSize", size, "items", page));
	}

	static List<String[]> poaTypes(Token token) throws IOException {
		String[] client = row("poa_clients.tsv", 0, token.app);
		List<String> apps = split(client == null || client.length < 4 ? "" : client[3]);
		List<String[]> types = new ArrayList<>();
		for (String[] type : rows("poa_message_types.tsv")) {
			if (apps.contains(type[0])) {
				types.add(type);
			}
		}
		return types;
	}

	static Map<String, Object> poaBody(Request q) throws Fail {
		if (q.contentType == null || !q.contentType.toLowerCase().contains("json")) {
			throw new Fail(415, map("code", 4150, "message", "Content-Type must be application/json", "data", null));
		}
		Object parsed;
		try {
			parsed = new JsonReader(q.body).read();
		} catch (RuntimeException e) {
			throw new Fail(400, map("code", 4000, "message", "JSON parse error: " + e.getMessage(), "data", null));
		}
		if (!(parsed instanceof Map)) {
			throw new Fail(400, map("code", 4000, "message", "JSON parse error: not an object", "data", null));
		}
		return cast(parsed);
	}

	/** the message type named by appId + messageTypeCode, for an app of this client */
	static String[] poaType(Token token, Map<String, Object> body) throws Exception {
		String appId = str(body.get("appId"));
		String code = str(body.get("messageTypeCode"));
		if (blank(appId)) {
			throw new Fail(400, map("code", 4001, "message", "appId 不能为空", "data", null));
		}
		String[] client = row("poa_clients.tsv", 0, token.app);
		if (client == null || client.length < 4 || !split(client[3]).contains(appId)) {
			throw new Fail(400, map("code", 4001, "message", "应用 " + appId + " 不存在或不属于 " + token.app, "data", null));
		}
		if (blank(code)) {
			throw new Fail(400, map("code", 4002, "message", "messageTypeCode 不能为空", "data", null));
		}
		for (String[] type : rows("poa_message_types.tsv")) {
			if (type[0].equals(appId) && type[3].equals(code)) {
				return type;
			}
		}
		throw new Fail(400, map("code", 4002, "message", "消息类型 " + code + " 不存在", "data", null));
	}

	/** sendType: empty means the type's configured ones; else each must be one the type is configured for */
	static List<String> poaSendTypes(Map<String, Object> body, String[] type) throws Fail {
		List<String> configured = split(type[5]);
		Object value = body.get("sendType");
		List<String> asked = new ArrayList<>();
		if (value instanceof List) {
			for (Object item : (List<?>) value) {
				asked.add(String.valueOf(item));
			}
		} else if (value != null) {
			throw new Fail(400, map("code", 4003, "message", "sendType must be an array", "data", null));
		}
		if (asked.isEmpty()) {
			return configured;
		}
		for (String s : asked) {
			if (!POA_SEND_TYPES.contains(s)) {
				throw new Fail(400, map("code", 4003, "message", "不支持的发送方式 " + s + " (" + String.join("/", POA_SEND_TYPES) + ")", "data", null));
			}
			if (!configured.contains(s)) {
				throw new Fail(400, map("code", 4003, "message", "消息类型 " + type[3] + " 未配置发送方式 " + s, "data", null));
			}
		}
		return asked;
	}

	/** data: title, and every template variable of the type in paramValueJson */
	static Map<String, Object> poaData(Map<String, Object> body, String[] type) throws Fail {
		if (!(body.get("data") instanceof Map)) {
			throw new Fail(400, map("code", 4005, "message", "data 不能为空", "data", null));
		}
		Map<String, Object> data = cast(body.get("data"));
		if (blank(str(data.get("title")))) {
			throw new Fail(400, map("code", 4005, "message", "data.title 不能为空", "data", null));
		}
		Object params = data.get("paramValueJson");
		if (params instanceof String) {
			try {
				params = new JsonReader((String) params).read();
			} catch (RuntimeException e) {
				params = null;
			}
		}
		List<String> variables = split(type.length > 6 ? type[6] : "");
		if (!variables.isEmpty() && !(params instanceof Map)) {
			throw new Fail(400, map("code", 4006, "message", "data.paramValueJson 须为模板变量的对象: " + String.join(",", variables), "data", null));
		}
		for (String variable : variables) {
			Object value = ((Map<?, ?>) params).get(variable);
			if (value == null || blank(String.valueOf(value))) {
				throw new Fail(400, map("code", 4006, "message", "模板变量 " + variable + " 缺少值", "data", null));
			}
		}
		return data;
	}

	static String poaSendId(Map<String, Object> body) throws Fail {
		String sendId = str(body.get("sendId"));
		if (blank(sendId)) {
			sendId = "S" + IDS.incrementAndGet();
		}
		if (!SEND_IDS.add(sendId)) {
			throw new Fail(400, map("code", 4007, "message", "sendId " + sendId + " 重复", "data", null));
		}
		return sendId;
	}

	// ================================================================ DDJD campus app

	/**
	 * POST /openapi/message/push (JSON) {appid, sign_type: MD5, timestamp: yyyyMMddHHmmss, noncestr,
	 * sign: lower-case MD5 hex of appKey + timestamp + noncestr, biz_type: "0" (template message),
	 * biz_data: [{serviceCode, msg_tempid, msg_toopenid, msg_url, msg_keyword1, msg_keyword2,
	 * msg_keyword3}]}. Every item must name the app's service code, one of its templates and an openId
	 * of the WeChat account the app pushes through (ddjd_openids.tsv); one bad item refuses the whole
	 * request. Answers {result: "1", message, data} or {result: "0", message} (HTTP 200 both).
	 */
	static Object ddjdPush(Request q) throws Exception {
		Map<String, Object> f;
		try {
			f = fields(q);
		} catch (IllegalArgumentException e) {
			return ddFail("body is not JSON: " + e.getMessage());
		}
		String appid = str(f.get("appid"));
		if (blank(appid)) {
			return ddFail("appid 不能为空");
		}
		String[] app = row("ddjd_apps.tsv", 0, appid);
		if (app == null) {
			return ddFail("appid " + appid + " 不存在");
		}
		if (!"MD5".equals(str(f.get("sign_type")))) {
			return ddFail("sign_type 只支持 MD5: " + f.get("sign_type"));
		}
		String timestamp = str(f.get("timestamp"));
		if (blank(timestamp)) {
			return ddFail("timestamp 不能为空");
		}
		LocalDateTime time;
		try {
			time = LocalDateTime.parse(timestamp, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
		} catch (DateTimeParseException e) {
			return ddFail("timestamp 格式须为 yyyyMMddHHmmss: " + timestamp);
		}
		long skew = Math.abs(java.time.Duration.between(time, LocalDateTime.now()).getSeconds());
		if (skew > DDJD_CLOCK_SKEW_SECONDS) {
			return ddFail("timestamp 已过期: " + timestamp);
		}
		String noncestr = str(f.get("noncestr"));
		if (blank(noncestr)) {
			return ddFail("noncestr 不能为空");
		}
		String sign = str(f.get("sign"));
		if (blank(sign)) {
			return ddFail("sign 不能为空");
		}
		if (!sign.equals(md5Hex(app[1] + timestamp + noncestr))) {
			return ddFail("签名校验失败");
		}
		if (!"0".equals(str(f.get("biz_type")))) {
			return ddFail("不支持的 biz_type: " + f.get("biz_type"));
		}
		Object bizData = f.get("biz_data");
		if (!(bizData instanceof List) || ((List<?>) bizData).isEmpty()) {
			return ddFail("biz_data 须为非空数组");
		}
		List<String> templates = split(app.length > 3 ? app[3] : "");
		String wxApp = app.length > 4 ? app[4] : "";
		List<String> openIds = new ArrayList<>();
		for (Object item : (List<?>) bizData) {
			if (!(item instanceof Map)) {
				return ddFail("biz_data 的元素须为对象");
			}
			Map<String, Object> biz = cast(item);
			String serviceCode = str(biz.get("serviceCode"));
			if (blank(serviceCode) || !serviceCode.equals(app[2])) {
				return ddFail("serviceCode " + serviceCode + " 不是应用 " + appid + " 的服务号");
			}
			String template = str(biz.get("msg_tempid"));
			if (blank(template) || !templates.contains(template)) {
				return ddFail("msg_tempid " + template + " 不存在");
			}
			String openId = str(biz.get("msg_toopenid"));
			if (blank(openId)) {
				return ddFail("msg_toopenid 不能为空");
			}
			if (ddjdFan(wxApp, openId) == null) {
				return ddFail("msg_toopenid " + openId + " 未关注公众号 " + wxApp);
			}
			if (blank(str(biz.get("msg_keyword1")))) {
				return ddFail("msg_keyword1 不能为空");
			}
			openIds.add(openId);
		}
		Map<String, Object> body = new LinkedHashMap<>(f);
		body.remove("sign");
		Map<String, Object> message = record("ddjd", "push", appid, String.join(",", openIds), null, body);
		return map("result", "1", "message", "success", "data", map("msg_id", String.valueOf(message.get("id"))));
	}

	/** the follower openId of the WeChat account wxApp, if the seed knows it */
	static String[] ddjdFan(String wxApp, String openId) throws IOException {
		for (String[] row : rows("ddjd_openids.tsv")) {
			if (row[0].equals(wxApp) && row.length > 1 && row[1].equals(openId)) {
				return row;
			}
		}
		return null;
	}

	static Map<String, Object> ddFail(String message) {
		return map("result", "0", "message", message);
	}

	// ================================================================ Jinzhi message platform

	/**
	 * POST /msgcenter/api/message/send (JSON), headers appId and accessToken: {appId, schoolCode,
	 * sign: lower-case MD5 hex of accessToken + schoolCode + receivers[0].userId, subject, content,
	 * pcUrl, mobileUrl, sendType, sendNow (1 now; else sendTime yyyy-MM-dd HH:mm:ss), tagId,
	 * receivers: [{userId}]}. Receivers the school does not know are left out; none known refuses.
	 * Answers {status: 200, message, data} or {status: 4xx, message} (HTTP 200 both).
	 */
	static Object jinzhiSend(Request q) throws Exception {
		String appId = q.header("appId");
		String accessToken = q.header("accessToken");
		if (blank(appId) || blank(accessToken)) {
			return jzFail(401, "缺少请求头 appId / accessToken");
		}
		String[] app = row("jinzhi_apps.tsv", 0, appId);
		if (app == null || !app[1].equals(accessToken)) {
			return jzFail(401, "appId 或 accessToken 无效");
		}
		if (q.contentType == null || !q.contentType.toLowerCase().contains("json")) {
			return jzFail(415, "Content-Type 须为 application/json");
		}
		Object parsed;
		try {
			parsed = new JsonReader(q.body).read();
		} catch (RuntimeException e) {
			return jzFail(400, "JSON 解析失败: " + e.getMessage());
		}
		if (!(parsed instanceof Map)) {
			return jzFail(400, "JSON 解析失败: not an object");
		}
		Map<String, Object> body = cast(parsed);
		if (!appId.equals(str(body.get("appId")))) {
			return jzFail(400, "appId " + body.get("appId") + " 与请求头不一致");
		}
		String schoolCode = str(body.get("schoolCode"));
		if (blank(schoolCode) || !schoolCode.equals(app[2])) {
			return jzFail(403, "schoolCode " + schoolCode + " 不是应用 " + appId + " 的学校");
		}
		Object receiversValue = body.get("receivers");
		if (!(receiversValue instanceof List) || ((List<?>) receiversValue).isEmpty()) {
			return jzFail(400, "receivers 不能为空");
		}
		List<String> receivers = new ArrayList<>();
		for (Object item : (List<?>) receiversValue) {
			String userId = item instanceof Map ? str(((Map<?, ?>) item).get("userId")) : null;
			if (blank(userId)) {
				return jzFail(400, "receivers 的每一项须有 userId");
			}
			receivers.add(userId);
		}
		String sign = str(body.get("sign"));
		if (blank(sign)) {
			return jzFail(400, "sign 不能为空");
		}
		if (!sign.equals(md5Hex(accessToken + schoolCode + receivers.get(0)))) {
			return jzFail(403, "签名校验失败");
		}
		for (String field : new String[]{"subject", "content"}) {
			if (blank(str(body.get(field)))) {
				return jzFail(400, field + " 不能为空");
			}
		}
		String sendNow = str(body.get("sendNow"));
		if (sendNow != null && !sendNow.equals("1")) {
			String sendTime = str(body.get("sendTime"));
			try {
				LocalDateTime.parse(String.valueOf(sendTime), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
			} catch (DateTimeParseException e) {
				return jzFail(400, "sendNow 不为 1 时 sendTime 须为 yyyy-MM-dd HH:mm:ss");
			}
		}
		String tagId = str(body.get("tagId"));
		List<String> tags = split(app.length > 3 ? app[3] : "");
		if (!blank(tagId) && !tags.isEmpty() && !tags.contains(tagId)) {
			return jzFail(400, "tagId " + tagId + " 不存在");
		}
		List<String> valid = new ArrayList<>();
		List<String> invalid = new ArrayList<>();
		for (String userId : receivers) {
			if (jinzhiUser(schoolCode, userId) == null) {
				if (!invalid.contains(userId)) {
					invalid.add(userId);
				}
			} else if (!valid.contains(userId)) {
				valid.add(userId);
			}
		}
		if (valid.isEmpty()) {
			return jzFail(404, "接收人不存在: " + String.join(",", invalid));
		}
		Map<String, Object> recorded = new LinkedHashMap<>(body);
		recorded.remove("sign");
		Map<String, Object> message = record("jinzhi", "message/send", appId, String.join(",", valid), invalid, recorded);
		Map<String, Object> data = map("msgId", String.valueOf(message.get("id")));
		if (!invalid.isEmpty()) {
			data.put("invalidReceivers", invalid);
		}
		return map("status", 200, "message", "success", "data", data);
	}

	static String[] jinzhiUser(String schoolCode, String userId) throws IOException {
		for (String[] row : rows("jinzhi_users.tsv")) {
			if (row[0].equals(schoolCode) && row.length > 1 && row[1].equals(userId)) {
				return row;
			}
		}
		return null;
	}

	static Map<String, Object> jzFail(int status, String message) {
		return map("status", status, "message", message);
	}

	/** lower-case hex MD5 of the UTF-8 bytes */
	static String md5Hex(String text) throws Exception {
		byte[] digest = java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		StringBuilder b = new StringBuilder();
		for (byte d : digest) {
			b.append(String.format("%02x", d));
		}
		return b.toString();
	}

	// ================================================================ messages

	static Map<String, Object> record(String gateway, String api, String app, String touser, List<String> invalid, Object body) {
		Map<String, Object> message = new LinkedHashMap<>();
		message.put("id", IDS.incrementAndGet());
		message.put("gateway", gateway);
		message.put("api", api);
		message.put("app", app);
		message.put("touser", touser);
		if (invalid != null && !invalid.isEmpty()) {
			message.put("invalid", new ArrayList<>(invalid));
		}
		message.put("time", Instant.now().toString());
		message.put("body", body);
		MESSAGES.add(message);
		System.out.println("[gateway " + gateway + " " + api + "] " + app + " -> " + touser + ": " + json(body));
		return message;
	}

	/** GET /stub/messages[?gateway=&api=&app=&touser=], DELETE /stub/messages[?gateway=] */
	static Reply messages(Request q) {
		String gateway = q.param("gateway");
		if (q.method.equals("DELETE")) {
			int count = 0;
			synchronized (MESSAGES) {
				for (int i = MESSAGES.size() - 1; i >= 0; i--) {
					if (matches(gateway, str(MESSAGES.get(i).get("gateway")))) {
						MESSAGES.remove(i);
						count++;
					}
				}
			}
			return new Reply(200, json(map("cleared", count)), null);
		}
		String touser = q.param("touser");
		List<Object> list = new ArrayList<>();
		synchronized (MESSAGES) {
			for (Map<String, Object> message : MESSAGES) {
				if (matches(gateway, str(message.get("gateway"))) && matches(q.param("api"), str(message.get("api")))
					&& matches(q.param("app"), str(message.get("app")))
					&& (touser == null || split(str(message.get("touser"))).contains(touser)
						|| "@all".equals(message.get("touser")))) {
					list.add(message);
				}
			}
		}
		return new Reply(200, json(list), null);
	}

	static boolean matches(String filter, String value) {
		return filter == null || filter.equals(value);
	}

	// ================================================================ seed data

	static List<String[]> rows(String file) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(DATA.resolve(file), StandardCharsets.UTF_8)) {
			if (!line.isEmpty() && !line.startsWith("#")) {
				rows.add(line.split("\t", -1));
			}
		}
		return rows;
	}

	/** the first row whose column col is value */
	static String[] row(String file, int col, String value) throws IOException {
		if (value == null) {
			return null;
		}
		for (String[] row : rows(file)) {
			if (row.length > col && row[col].equals(value)) {
				return row;
			}
		}
		return null;
	}

	// ================================================================ HTTP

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
		String contentType;
		String authorization;
		/** the request headers (names case-insensitive) */
		com.sun.net.httpserver.Headers headers;
		/** POA: the token came as "Bearer t" rather than bare */
		boolean bearer;

		String param(String name) {
			return params.get(name);
		}

		String header(String name) {
			return headers == null ? null : headers.getFirst(name);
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

	/** an error answer: HTTP status and the JSON body in the gateway's own shape */
	static final class Fail extends Exception {
		private static final long serialVersionUID = 1L;

		final int status;
		final Map<String, Object> body;

		Fail(int status, Map<String, Object> body) {
			super(String.valueOf(body));
			this.status = status;
			this.body = body;
		}
	}

	static final class Token {
		final String kind;
		/** appkey / client_id / app_key */
		final String app;
		/** DingTalk: corp id; WeiXiao: ocode; POA: granted scopes */
		final String agent;
		/** the user, for user tokens */
		final String user;
		final long expires;

		Token(String kind, String app, String agent, String user, long expires) {
			this.kind = kind;
			this.app = app;
			this.agent = agent;
			this.user = user;
			this.expires = expires;
		}
	}

	static final class Code {
		final String kind;
		/** DingTalk: corp id; Perfect Campus: client_id; WeiXiao: app_key */
		final String app;
		final String user;
		/** the redirect_uri the code was issued for, when known */
		final String redirect;
		final long expires;

		Code(String kind, String app, String user, String redirect, long expires) {
			this.kind = kind;
			this.app = app;
			this.user = user;
			this.redirect = redirect;
			this.expires = expires;
		}
	}

	static final class Task {
		final String appkey;
		final String agent;
		final List<String> delivered;
		final List<String> invalid;
		final long created = now();

		Task(String appkey, String agent, List<String> delivered, List<String> invalid) {
			this.appkey = appkey;
			this.agent = agent;
			this.delivered = delivered;
			this.invalid = invalid;
		}
	}

	static void route(String host, String method, String path, Handler handler) {
		ROUTES.put(host + " " + path, new Route(method, handler));
	}

	/** the 404 / 405 answer of a host, in its own shape */
	static Map<String, Object> notServed(String host, int status, String text) {
		switch (host) {
			case DT: return map("errcode", status == 404 ? 404 : 43001, "errmsg", status == 404 ? "请求的URI地址不存在" : text);
			case WX: return map("errorCode", String.valueOf(status), "errorMsg", text);
			case JP: return map("code_", String.valueOf(status), "message_", text);
			case WC: return map("error", status == 404 ? "not_found" : "method_not_allowed", "error_description", text);
			case POA: return map("code", -1, "message", text, "data", null);
			case DD: return map("result", "0", "message", text);
			case JZ: return map("status", status, "message", text);
			default: return map("error", text);
		}
	}

	static void dispatch(HttpExchange ex) throws IOException {
		Request q = new Request();
		Reply reply;
		try {
			q.method = ex.getRequestMethod();
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase();
			int colon = host.lastIndexOf(':');
			q.host = colon > 0 && !host.endsWith("]") ? host.substring(0, colon) : host;
			q.path = ex.getRequestURI().getRawPath();
			q.contentType = ex.getRequestHeaders().getFirst("Content-Type");
			q.authorization = ex.getRequestHeaders().getFirst("Authorization");
			q.headers = ex.getRequestHeaders();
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
			Handler stub = null;
			if (q.method.equals("GET")) {
				switch (q.path) {
					case "/stub/dingtalk/code": stub = MessageGatewayServer::dtIssueCode; break;
					case "/stub/wanxiao/code": stub = MessageGatewayServer::wxIssueCode; break;
					case "/stub/weixiao/code": stub = MessageGatewayServer::wcIssueCode; break;
					default:
				}
			}
			if (q.path.equals("/stub/messages") && (q.method.equals("GET") || q.method.equals("DELETE"))) {
				reply = messages(q);
			} else if (stub != null || route != null && (route.method.equals(q.method)
				|| q.host.equals(DT) && route.method.equals("GET") && q.method.equals("POST"))) {
				Object answer;
				try {
					answer = (stub != null ? stub : route.handler).handle(q);
				} catch (Fail f) {
					answer = new Reply(f.status, json(f.body), null);
				}
				reply = answer instanceof Reply ? (Reply) answer : new Reply(200, json(answer), null);
			} else if (route != null) {
				reply = new Reply(405, json(notServed(q.host, 405, "require " + route.method + " method")), null);
			} else {
				reply = new Reply(404, json(notServed(q.host, 404, "not served by the stand-in: " + q.method + " " + q.host + q.path)), null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply = new Reply(500, json(map("error", String.valueOf(e))), null);
		}
		System.out.println("[gateway] " + q.method + " " + q.host + " " + q.path + " -> " + reply.status
			+ (reply.status == 200 && reply.body.length() < 200 ? " " + reply.body : ""));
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

	/**
	 * Query parameters, then the body: a JSON object when the Content-Type says JSON, else
	 * application/x-www-form-urlencoded. Throws IllegalArgumentException for a JSON body that is not
	 * an object.
	 */
	static Map<String, Object> fields(Request q) {
		Map<String, Object> fields = new LinkedHashMap<>(q.params);
		String body = q.body == null ? "" : q.body;
		if (q.contentType != null && q.contentType.toLowerCase().contains("json")) {
			if (!body.trim().isEmpty()) {
				Object parsed = new JsonReader(body).read();
				if (!(parsed instanceof Map)) {
					throw new IllegalArgumentException("not a JSON object");
				}
				fields.putAll(cast(parsed));
			}
		} else if (!body.isEmpty() && (q.contentType == null || q.contentType.toLowerCase().contains("x-www-form-urlencoded"))) {
			for (String part : body.split("&")) {
				int i = part.indexOf('=');
				if (i > 0) {
					fields.put(URLDecoder.decode(part.substring(0, i), StandardCharsets.UTF_8),
						URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return fields;
	}

	// ================================================================ JSON

	static Map<String, Object> map(Object... pairs) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> cast(Object map) {
		return (Map<String, Object>) map;
	}

	static void putList(Map<String, Object> map, String name, List<String> list) {
		if (!list.isEmpty()) {
			map.put(name, list);
		}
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
			b.append(value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString());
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

		char at() {
			if (i >= s.length()) {
				throw new IllegalArgumentException("unexpected end");
			}
			return s.charAt(i);
		}

		Object value() {
			space();
			char c = at();
			if (c == '{') {
				Map<String, Object> map = new LinkedHashMap<>();
				i++;
				space();
				if (at() == '}') {
					i++;
					return map;
				}
				while (true) {
					space();
					if (at() != '"') {
						throw new IllegalArgumentException("name expected at " + i);
					}
					String name = string();
					space();
					expect(':');
					map.put(name, value());
					space();
					if (at() == ',') {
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
				if (at() == ']') {
					i++;
					return list;
				}
				while (true) {
					list.add(value());
					space();
					if (at() == ',') {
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
			try {
				return new BigDecimal(s.substring(start, i));
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("bad number at " + start);
			}
		}

		String string() {
			expect('"');
			StringBuilder b = new StringBuilder();
			while (at() != '"') {
				char c = s.charAt(i++);
				if (c == '\\') {
					char e = at();
					i++;
					switch (e) {
						case 'n': b.append('\n'); break;
						case 't': b.append('\t'); break;
						case 'r': b.append('\r'); break;
						case 'b': b.append('\b'); break;
						case 'f': b.append('\f'); break;
						case 'u':
							if (i + 4 > s.length()) {
								throw new IllegalArgumentException("bad \\u escape at " + i);
							}
							b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
							i += 4;
							break;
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

	// ================================================================ small things

	/** a string, number or boolean field as text */
	static String str(Object value) {
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		return value instanceof String || value instanceof Boolean ? value.toString() : null;
	}

	/** a list given as a JSON array or a comma-separated string, as comma-separated text */
	static String listText(Object value) {
		if (value instanceof List) {
			List<String> items = new ArrayList<>();
			for (Object item : (List<?>) value) {
				items.add(str(item));
			}
			return String.join(",", items);
		}
		return str(value);
	}

	/** the non-empty trimmed parts of a comma- or |-separated list */
	static List<String> split(String list) {
		List<String> parts = new ArrayList<>();
		if (list != null) {
			for (String part : list.split("[,|]")) {
				if (!part.trim().isEmpty()) {
					parts.add(part.trim());
				}
			}
		}
		return parts;
	}

	static String first(String a, String b) {
		return blank(a) ? b : a;
	}

	static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static String random(int length) {
		String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder b = new StringBuilder();
		for (int n = 0; n < length; n++) {
			b.append(letters.charAt(RANDOM.nextInt(letters.length())));
		}
		return b.toString();
	}
}
