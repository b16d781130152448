/*
 * Stand-in for the SMS gateways this service sends through: Alibaba Cloud SMS (阿里云短信, the
 * Dysmsapi 2017-05-25 RPC API) and the Sudy UCP message web service (SOAP 1.1). One HTTPS port for
 * both names (the runs map them to the bind address in /etc/hosts); the Host header tells them
 * apart. A small JDK-only server:
 *   java stubs/SmsGatewayServer.java <bind-address> <port> <keystore.p12> <storepass>
 * dysmsapi.aliyuncs.com  GET|POST /  Action=SendSms, parameters in the query or a form body. Checks
 *                        what the real API checks: Version, the common parameters, Timestamp (15 min),
 *                        the AccessKey, the signature (RPC signature 1.0, HMAC-SHA1 under
 *                        "<AccessKeySecret>&"), a SignatureNonce used once, the numbers, the sign name
 *                        and the template of the key's account and the template's variables. Answers
 *                        {"Code":"OK","Message":"OK","BizId":…,"RequestId":…} or Aliyun's errors: isv.*
 *                        codes with HTTP 200, request errors (SignatureDoesNotMatch, InvalidAccessKeyId.*,
 *                        InvalidTimeStamp.*, SignatureNonceUsed, Missing*) with HTTP 400/404; JSON, or
 *                        XML when Format is XML or absent (the API's default).
 * ucp.school.test        POST /ucp/services/UcpWebServ  SOAP 1.1 (text/xml, SOAPAction), document/literal
 *                        sendMessage of namespace http://client.serv.ucp.sudytech.com (boxId, message: to,
 *                        subject, content, msgType, properties; channels, saveToOutbox, sendTime, token).
 *                        Checks the token (appId:seconds:hex HMAC-SHA256 of "appId:seconds" under the app's
 *                        private key, 300 s), the outbox of the app and its channels, the receivers
 *                        ("name(loginName)" of type uc_ux) and answers sendMessageResponse/sendMessageReturn
 *                        (succeeded, messageId, errorInfo); a request it cannot read gets a SOAP Fault (HTTP 500).
 * any host (stand-in only)  GET /stub/messages[?gateway=aliyun|sudy&touser=] every message taken,
 *                           DELETE /stub/messages[?gateway=] forget them.
 * Data comes from the tab-separated seed files in stubs/sms/ (or -Dsms.data=dir), read on every
 * request: aliyun_keys, aliyun_signs, aliyun_templates, sudy_apps, sudy_boxes, sudy_users (.tsv).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import java.io.ByteArrayInputStream;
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
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsGatewayServer {

	static final Path DATA = Paths.get(System.getProperty("sms.data", "stubs/sms"));
	static final String ALIYUN = "dysmsapi.aliyuncs.com";
	static final String UCP = "ucp.school.test";
	static final String UCP_PATH = "/ucp/services/UcpWebServ";
	static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";
	static final String UCP_NS = "http://client.serv.ucp.sudytech.com";
	static final long TIMESTAMP_SECONDS = 15 * 60;
	static final long TOKEN_SECONDS = 300;
	/** mainland mobile numbers with or without 86 / +86 / 0086, or international numbers with 00 */
	static final Pattern MOBILE = Pattern.compile("(?:(?:\\+|00)?86)?1[3-9]\\d{9}|00[1-9]\\d{6,14}");
	static final Pattern VARIABLE = Pattern.compile("\\$\\{([A-Za-z0-9_]+)}");

	/** AccessKeyId + " " + SignatureNonce → when it was used (seconds) */
	static final Map<String, Long> NONCES = new ConcurrentHashMap<>();
	/** every message taken, oldest first */
	static final List<Map<String, Object>> MESSAGES = Collections.synchronizedList(new ArrayList<>());
	/** ids that differ from one run to the next */
	static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis());

	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.err.println("usage: java stubs/SmsGatewayServer.java <bind-address> <port> <keystore.p12> <storepass>");
			System.exit(2);
		}
		char[] pass = args[3].toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Paths.get(args[2]))) {
			keys.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(args[0], Integer.parseInt(args[1])), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", SmsGatewayServer::dispatch);
		server.start();
		System.out.println("SmsGatewayServer listening on " + args[0] + ":" + args[1] + " (https: " + ALIYUN + ", " + UCP + ")");
	}

	// ================================================================ Alibaba Cloud SMS

	/** an Aliyun request error: HTTP status, Code, Message */
	static final class AliyunError extends Exception {
		private static final long serialVersionUID = 1L;
		final int status;
		final String code;

		AliyunError(int status, String code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	static Reply aliyun(Request q) {
		Map<String, String> p = new LinkedHashMap<>(q.params);
		if (q.method.equals("POST") && (q.contentType == null || q.contentType.toLowerCase().contains("x-www-form-urlencoded"))) {
			p.putAll(form(q.body));
		}
		boolean xml = !"JSON".equalsIgnoreCase(p.get("Format"));
		String requestId = UUID.randomUUID().toString().toUpperCase();
		Map<String, Object> answer;
		int status = 200;
		try {
			if (!q.path.equals("/") || !(q.method.equals("GET") || q.method.equals("POST"))) {
				throw new AliyunError(404, "InvalidAction.NotFound", "Specified api is not found, please check your url and method.");
			}
			answer = aliyunSendSms(q.method, p, requestId);
		} catch (AliyunError | IOException | GeneralSecurityException e) {
			if (!(e instanceof AliyunError)) {
				e.printStackTrace();
			}
			AliyunError error = e instanceof AliyunError ? (AliyunError) e
				: new AliyunError(500, "InternalError", "The request processing has failed due to some unknown error.");
			status = error.status;
			answer = map("RequestId", requestId, "HostId", ALIYUN, "Code", error.code, "Message", error.getMessage(),
				"Recommend", "https://api.aliyun.com/troubleshoot?q=" + error.code + "&product=Dysmsapi");
			if (status == 200) {
				answer = map("RequestId", requestId, "Code", error.code, "Message", error.getMessage());
			}
		}
		answer.putIfAbsent("RequestId", requestId);
		if (!xml) {
			return new Reply(status, json(answer), "application/json;charset=utf-8");
		}
		StringBuilder b = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>");
		String root = status == 200 ? "SendSmsResponse" : "Error";
		b.append('<').append(root).append('>');
		for (Map.Entry<String, Object> e : answer.entrySet()) {
			b.append('<').append(e.getKey()).append('>').append(escape(str(e.getValue()))).append("</").append(e.getKey()).append('>');
		}
		return new Reply(status, b.append("</").append(root).append('>').toString(), "text/xml;charset=utf-8");
	}

	static Map<String, Object> aliyunSendSms(String method, Map<String, String> p, String requestId)
		throws AliyunError, IOException, GeneralSecurityException {
		String action = p.get("Action");
		if (blank(action)) {
			throw new AliyunError(400, "MissingAction", "Action is mandatory for this action.");
		}
		if (!action.equals("SendSms")) {
			throw new AliyunError(404, "InvalidAction.NotFound", "Specified api is not found, please check your url and method.");
		}
		if (blank(p.get("Version"))) {
			throw new AliyunError(400, "MissingVersion", "Version is mandatory for this action.");
		}
		if (!p.get("Version").equals("2017-05-25")) {
			throw new AliyunError(400, "InvalidVersion", "Specified parameter Version is not valid.");
		}
		for (String name : new String[]{"AccessKeyId", "Signature", "SignatureMethod", "SignatureVersion", "SignatureNonce", "Timestamp"}) {
			if (blank(p.get(name))) {
				throw new AliyunError(400, "Missing" + name, name + " is mandatory for this action.");
			}
		}
		if (!p.get("SignatureMethod").equals("HMAC-SHA1")) {
			throw new AliyunError(400, "InvalidSignatureMethod", "Specified signature method is not supported.");
		}
		if (!p.get("SignatureVersion").equals("1.0")) {
			throw new AliyunError(400, "InvalidSignatureVersion", "Specified signature version is not supported.");
		}
		long timestamp;
		try {
			timestamp = Instant.parse(p.get("Timestamp")).getEpochSecond();
		} catch (DateTimeParseException e) {
			throw new AliyunError(400, "InvalidTimeStamp.Format", "Specified time stamp or date value is not well formatted.");
		}
		if (Math.abs(now() - timestamp) > TIMESTAMP_SECONDS) {
			throw new AliyunError(400, "InvalidTimeStamp.Expired", "Specified time stamp or date value is expired.");
		}
		String[] key = row("aliyun_keys.tsv", 0, p.get("AccessKeyId"));
		if (key == null) {
			throw new AliyunError(404, "InvalidAccessKeyId.NotFound", "Specified access key is not found.");
		}
		if (!key[3].equals("Active")) {
			throw new AliyunError(400, "InvalidAccessKeyId.Inactive", "Specified access key is disabled.");
		}
		// RPC signature 1.0: every parameter but Signature, sorted, percent-encoded
		TreeMap<String, String> sorted = new TreeMap<>(p);
		sorted.remove("Signature");
		StringBuilder canonical = new StringBuilder();
		for (Map.Entry<String, String> e : sorted.entrySet()) {
			canonical.append(canonical.length() == 0 ? "" : "&").append(percent(e.getKey())).append('=').append(percent(e.getValue()));
		}
		String toSign = method + "&" + percent("/") + "&" + percent(canonical.toString());
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec((key[1] + "&").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		byte[] expected = mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8));
		byte[] given;
		try {
			given = Base64.getDecoder().decode(p.get("Signature"));
		} catch (IllegalArgumentException e) {
			given = new byte[0];
		}
		if (!MessageDigest.isEqual(expected, given)) {
			throw new AliyunError(400, "SignatureDoesNotMatch",
				"Specified signature is not matched with our calculation. server string to sign is:" + toSign);
		}
		NONCES.values().removeIf(used -> used < now() - 2 * TIMESTAMP_SECONDS);
		if (NONCES.putIfAbsent(key[0] + " " + p.get("SignatureNonce"), now()) != null) {
			throw new AliyunError(400, "SignatureNonceUsed", "Specified signature nonce was used already.");
		}
		// SendSms
		for (String name : new String[]{"PhoneNumbers", "SignName", "TemplateCode"}) {
			if (blank(p.get(name))) {
				throw new AliyunError(400, "Missing" + name, name + " is mandatory for this action.");
			}
		}
		List<String> phones = split(p.get("PhoneNumbers"));
		if (phones.size() > 1000) {
			throw new AliyunError(200, "isv.MOBILE_COUNT_OVER_LIMIT", "手机号码数量超过限制");
		}
		for (String phone : phones) {
			if (!MOBILE.matcher(phone).matches()) {
				throw new AliyunError(200, "isv.MOBILE_NUMBER_ILLEGAL", "非法手机号");
			}
		}
		String account = key[2];
		String[] sign = null;
		for (String[] row : rows("aliyun_signs.tsv")) {
			sign = row[0].equals(account) && row[1].equals(p.get("SignName")) ? row : sign;
		}
		if (sign == null || !sign[2].equals("APPROVED")) {
			throw new AliyunError(200, "isv.SMS_SIGNATURE_ILLEGAL", "签名不合法(不存在或被拉黑)");
		}
		String[] template = null;
		for (String[] row : rows("aliyun_templates.tsv")) {
			template = row[0].equals(account) && row[1].equals(p.get("TemplateCode")) ? row : template;
		}
		if (template == null) {
			throw new AliyunError(200, "isv.SMS_TEMPLATE_ILLEGAL", "该账号下找不到对应模板");
		}
		Map<String, Object> params = new LinkedHashMap<>();
		if (!blank(p.get("TemplateParam"))) {
			try {
				Object parsed = new JsonReader(p.get("TemplateParam")).read();
				params = cast(parsed instanceof Map ? parsed : null);
			} catch (IllegalArgumentException e) {
				params = null;
			}
			if (params == null || params.values().stream().anyMatch(v -> !(v instanceof String))) {
				throw new AliyunError(200, "isv.INVALID_JSON_PARAM", "JSON参数不合法，只接受字符串值");
			}
		}
		Matcher m = VARIABLE.matcher(template[3]);
		StringBuilder text = new StringBuilder("【").append(sign[1]).append("】");
		while (m.find()) {
			if (!params.containsKey(m.group(1))) {
				throw new AliyunError(200, "isv.TEMPLATE_MISSING_PARAMETERS", "模板变量缺少对应参数值");
			}
			m.appendReplacement(text, Matcher.quoteReplacement(str(params.get(m.group(1)))));
		}
		m.appendTail(text);
		String bizId = IDS.incrementAndGet() + "^0";
		Map<String, Object> body = map("PhoneNumbers", p.get("PhoneNumbers"), "SignName", p.get("SignName"),
			"TemplateCode", p.get("TemplateCode"), "TemplateParam", p.get("TemplateParam"), "OutId", p.get("OutId"),
			"text", text.toString(), "signature", "verified (HMAC-SHA1)");
		// Unlike Alibaba Cloud's SendSms, this stub delivers no SMS to any phone number: the
		// accepted request is only appended to the in-memory MESSAGES list by record and printed,
		// so it is lost when the process stops.
		Map<String, Object> message = record("aliyun", "SendSms", key[0], String.join(",", phones), body);
		message.put("BizId", bizId);
		message.put("RequestId", requestId);
		return map("Code", "OK", "Message", "OK", "BizId", bizId, "RequestId", requestId);
	}

	/** percent-encoding of the RPC signature: RFC 3986, UTF-8 */
	static String percent(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	// ================================================================ Sudy UCP web service (SOAP 1.1)

	/** a request the service cannot take: a SOAP Fault */
	static final class SoapFault extends Exception {
		private static final long serialVersionUID = 1L;
		final String code;

		SoapFault(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	static Reply ucp(Request q) {
		if (!q.path.equals(UCP_PATH)) {
			return new Reply(404, "<html><body><h1>404 Not Found</h1>" + escape(q.path) + "</body></html>", "text/html;charset=utf-8");
		}
		if (q.method.equals("GET")) {
			return new Reply(200, "UcpWebServ (stand-in): POST a SOAP 1.1 sendMessage request here.", "text/plain;charset=utf-8");
		}
		try {
			if (!q.method.equals("POST")) {
				throw new SoapFault("Client", "HTTP method " + q.method + " is not supported");
			}
			if (q.contentType == null || !q.contentType.toLowerCase().startsWith("text/xml")) {
				throw new SoapFault("Client", "Content-Type must be text/xml for SOAP 1.1, was " + q.contentType);
			}
			if (q.soapAction == null) {
				throw new SoapFault("Client", "no SOAPAction header");
			}
			Element envelope;
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(q.rawBody)).getDocumentElement();
			} catch (Exception e) {
				throw new SoapFault("Client", "the request is not XML: " + e.getMessage());
			}
			if (!"Envelope".equals(envelope.getLocalName()) || !SOAP_NS.equals(envelope.getNamespaceURI())) {
				throw new SoapFault("VersionMismatch", "not a SOAP 1.1 envelope: {" + envelope.getNamespaceURI() + "}" + envelope.getLocalName());
			}
			Element body = child(envelope, "Body");
			Element operation = body == null ? null : firstElement(body);
			if (operation == null) {
				throw new SoapFault("Client", "empty SOAP Body");
			}
			if (!"sendMessage".equals(operation.getLocalName()) || !UCP_NS.equals(operation.getNamespaceURI())) {
				throw new SoapFault("Client", "No such operation '{" + operation.getNamespaceURI() + "}" + operation.getLocalName() + "'");
			}
			return soap(200, sendResult(ucpSend(operation)));
		} catch (SoapFault f) {
			return soap(500, "<soapenv:Fault><faultcode>soapenv:" + f.code + "</faultcode><faultstring>" + escape(f.getMessage())
				+ "</faultstring></soapenv:Fault>");
		} catch (Exception e) {
			e.printStackTrace();
			return soap(500, "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + escape(String.valueOf(e))
				+ "</faultstring></soapenv:Fault>");
		}
	}

	/** sendMessage: {succeeded, messageId, errorInfo} */
	static String[] ucpSend(Element op) throws Exception {
		int boxId;
		try {
			boxId = Integer.parseInt(required(op, "boxId"));
		} catch (NumberFormatException e) {
			throw new SoapFault("Client", "boxId: not an int");
		}
		Element message = child(op, "message");
		if (message == null || nil(message)) {
			throw new SoapFault("Client", "message is required");
		}
		List<Integer> channels = new ArrayList<>();
		Element channelList = child(op, "channels");
		for (Element item : children(channelList, "item")) {
			String channel = text(item);
			if (channel == null || !channel.matches("-?\\d+")) {
				throw new SoapFault("Client", "channels: not an int: " + channel);
			}
			channels.add(Integer.valueOf(channel));
		}
		String saveToOutbox = required(op, "saveToOutbox");
		if (!saveToOutbox.equals("true") && !saveToOutbox.equals("false")) {
			throw new SoapFault("Client", "saveToOutbox: not a boolean");
		}
		String sendTime = text(child(op, "sendTime"));
		if (!blank(sendTime)) {
			try {
				LocalDateTime.parse(sendTime, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
			} catch (DateTimeParseException e) {
				throw new SoapFault("Client", "sendTime: not yyyy-MM-dd HH:mm:ss: " + sendTime);
			}
		}
		String msgType = text(child(message, "msgType"));
		if (msgType == null || !msgType.matches("-?\\d+")) {
			throw new SoapFault("Client", "message.msgType: not an int");
		}
		// the token: appId:seconds:hex HMAC-SHA256("appId:seconds") under the app's private key
		String token = text(child(op, "token"));
		if (blank(token)) {
			return fail("令牌不能为空");
		}
		String[] parts = token.split(":");
		String[] app = parts.length == 3 ? row("sudy_apps.tsv", 0, parts[0]) : null;
		if (app == null || !parts[1].matches("\\d{1,12}")) {
			return fail("令牌无效");
		}
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(app[1].getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		String expected = HexFormat.of().formatHex(mac.doFinal((parts[0] + ":" + parts[1]).getBytes(StandardCharsets.UTF_8)));
		if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), parts[2].toLowerCase().getBytes(StandardCharsets.UTF_8))) {
			return fail("令牌无效");
		}
		if (Math.abs(now() - Long.parseLong(parts[1])) > TOKEN_SECONDS) {
			return fail("令牌已过期");
		}
		String[] box = null;
		for (String[] row : rows("sudy_boxes.tsv")) {
			box = row[0].equals(app[0]) && row[1].equals(String.valueOf(boxId)) ? row : box;
		}
		if (box == null) {
			return fail("发件箱不存在: " + boxId);
		}
		if (channels.isEmpty()) {
			return fail("发送通道不能为空");
		}
		for (Integer channel : channels) {
			if (!split(box[3]).contains(String.valueOf(channel))) {
				return fail("发件箱未开通通道: " + channel);
			}
		}
		List<String> to = new ArrayList<>();
		List<String> unknown = new ArrayList<>();
		for (Element item : children(child(message, "to"), "item")) {
			String address = text(child(item, "address"));
			String type = text(child(item, "type"));
			if (!"uc_ux".equals(type)) {
				return fail("不支持的地址类型: " + type);
			}
			// "name(loginName)" or the login name alone
			String login = address == null ? "" : address.trim();
			int open = login.lastIndexOf('(');
			if (open >= 0 && login.endsWith(")")) {
				login = login.substring(open + 1, login.length() - 1).trim();
			}
			(row("sudy_users.tsv", 0, login) == null ? unknown : to).add(login);
		}
		if (to.isEmpty() && unknown.isEmpty()) {
			return fail("收件人不能为空");
		}
		if (!unknown.isEmpty()) {
			return fail("收件人不存在: " + String.join(",", unknown));
		}
		String subject = text(child(message, "subject"));
		String content = text(child(message, "content"));
		if (blank(subject) || blank(content)) {
			return fail("标题和内容不能为空");
		}
		if (!msgType.equals("1") && !msgType.equals("2")) {
			return fail("消息类型无效: " + msgType);
		}
		Map<String, Object> properties = new LinkedHashMap<>();
		for (Element item : children(child(message, "properties"), "item")) {
			properties.put(str(text(child(item, "key"))), text(child(item, "value")));
		}
		String messageId = String.valueOf(IDS.incrementAndGet());
		Map<String, Object> body = map("boxId", boxId, "box", box[2], "subject", subject, "content", content,
			"msgType", Integer.parseInt(msgType), "properties", properties, "channels", channels,
			"saveToOutbox", Boolean.parseBoolean(saveToOutbox), "sendTime", sendTime, "token", "verified (HMAC-SHA256)");
		record("sudy", "sendMessage", app[0], String.join(",", to), body).put("messageId", messageId);
		return new String[]{"true", messageId, null};
	}

	static String[] fail(String errorInfo) {
		System.out.println("[sms sudy sendMessage] refused: " + errorInfo);
		return new String[]{"false", null, errorInfo};
	}

	static String sendResult(String[] r) {
		return "<ns1:sendMessageResponse xmlns:ns1=\"" + UCP_NS + "\"><ns1:sendMessageReturn>" + field("errorInfo", r[2])
			+ field("messageId", r[1]) + field("succeeded", r[0]) + "</ns1:sendMessageReturn></ns1:sendMessageResponse>";
	}

	static String field(String name, String value) {
		return value == null ? "<ns1:" + name + " xsi:nil=\"true\"/>" : "<ns1:" + name + ">" + escape(value) + "</ns1:" + name + ">";
	}

	static Reply soap(int status, String body) {
		return new Reply(status, "<?xml version=\"1.0\" encoding=\"utf-8\"?><soapenv:Envelope xmlns:soapenv=\"" + SOAP_NS
			+ "\" xmlns:xsi=\"" + XSI_NS + "\"><soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>", "text/xml;charset=utf-8");
	}

	static String required(Element parent, String name) throws SoapFault {
		String value = text(child(parent, name));
		if (value == null) {
			throw new SoapFault("Client", name + " is required");
		}
		return value;
	}

	static Element child(Element parent, String localName) {
		List<Element> found = children(parent, localName);
		return found.isEmpty() ? null : found.get(0);
	}

	static List<Element> children(Element parent, String localName) {
		List<Element> found = new ArrayList<>();
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && localName.equals(n.getLocalName())) {
				found.add((Element) n);
			}
		}
		return found;
	}

	static Element firstElement(Element parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		return null;
	}

	static boolean nil(Element e) {
		return "true".equals(e.getAttributeNS(XSI_NS, "nil")) || "1".equals(e.getAttributeNS(XSI_NS, "nil"));
	}

	/** the text of an element; null for a missing or xsi:nil one */
	static String text(Element e) {
		return e == null || nil(e) ? null : e.getTextContent();
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ================================================================ what was taken

	static Map<String, Object> record(String gateway, String api, String app, String touser, Map<String, Object> body) {
		Map<String, Object> message = map("id", IDS.incrementAndGet(), "gateway", gateway, "api", api, "app", app,
			"touser", touser, "time", Instant.now().toString(), "body", body);
		MESSAGES.add(message);
		System.out.println("[sms " + gateway + " " + api + "] " + app + " -> " + touser + ": " + json(body));
		return message;
	}

	/** GET /stub/messages[?gateway=&touser=], DELETE /stub/messages[?gateway=] */
	static Reply messages(Request q) {
		String gateway = q.params.get("gateway");
		String touser = q.params.get("touser");
		List<Object> list = new ArrayList<>();
		int cleared = 0;
		synchronized (MESSAGES) {
			for (int i = MESSAGES.size() - 1; i >= 0; i--) {
				Map<String, Object> message = MESSAGES.get(i);
				if (gateway != null && !gateway.equals(message.get("gateway"))) {
					continue;
				}
				if (q.method.equals("DELETE")) {
					MESSAGES.remove(i);
					cleared++;
				} else if (touser == null || split(str(message.get("touser"))).contains(touser)) {
					list.add(0, message);
				}
			}
		}
		return new Reply(200, q.method.equals("DELETE") ? json(map("cleared", cleared)) : json(list), "application/json;charset=utf-8");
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
		for (String[] row : rows(file)) {
			if (value != null && row.length > col && row[col].equals(value)) {
				return row;
			}
		}
		return null;
	}

	// ================================================================ HTTP

	static final class Request {
		String method;
		String host;
		String path;
		/** decoded query parameters */
		final Map<String, String> params = new LinkedHashMap<>();
		byte[] rawBody;
		String body;
		String contentType;
		String soapAction;
	}

	static final class Reply {
		final int status;
		final String body;
		final String contentType;

		Reply(int status, String body, String contentType) {
			this.status = status;
			this.body = body;
			this.contentType = contentType;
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
			q.soapAction = ex.getRequestHeaders().getFirst("SOAPAction");
			q.params.putAll(form(ex.getRequestURI().getRawQuery()));
			q.rawBody = ex.getRequestBody().readAllBytes();
			q.body = new String(q.rawBody, StandardCharsets.UTF_8);
			// /stub/messages is served on any Host before the gateway dispatch, so it would also
			// answer on dysmsapi.aliyuncs.com, whose real endpoint has no such path; it exists
			// only so a run can read or clear what this stub recorded.
			if (q.path.equals("/stub/messages") && (q.method.equals("GET") || q.method.equals("DELETE"))) {
				reply = messages(q);
			} else if (q.host.equals(ALIYUN)) {
				reply = aliyun(q);
			} else if (q.host.equals(UCP)) {
				reply = ucp(q);
			} else {
				reply = new Reply(404, json(map("error", "not served by the stand-in: " + q.method + " " + q.host + q.path)),
					"application/json;charset=utf-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply = new Reply(500, json(map("error", String.valueOf(e))), "application/json;charset=utf-8");
		}
		System.out.println("[sms] " + q.method + " " + q.host + " " + q.path + " -> " + reply.status);
		byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", reply.contentType);
		ex.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** application/x-www-form-urlencoded (or a raw query string) */
	static Map<String, String> form(String text) {
		Map<String, String> fields = new LinkedHashMap<>();
		for (String part : (text == null ? "" : text).split("&")) {
			int i = part.indexOf('=');
			if (i > 0) {
				fields.put(URLDecoder.decode(part.substring(0, i), StandardCharsets.UTF_8),
					URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}

	static String str(Object o) {
		return o == null ? null : String.valueOf(o);
	}

	static List<String> split(String s) {
		List<String> list = new ArrayList<>();
		for (String part : (s == null ? "" : s).split(",")) {
			if (!part.trim().isEmpty()) {
				list.add(part.trim());
			}
		}
		return list;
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
			String comma = "";
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				b.append(comma);
				comma = ",";
				write(b, String.valueOf(entry.getKey()));
				b.append(':');
				write(b, entry.getValue());
			}
			b.append('}');
		} else if (value instanceof List) {
			b.append('[');
			String comma = "";
			for (Object item : (List<?>) value) {
				b.append(comma);
				comma = ",";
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

	/** a small JSON reader: objects become LinkedHashMaps, arrays Lists, numbers Doubles */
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
				if (s.startsWith("}", i)) {
					i++;
					return map;
				}
				while (true) {
					space();
					if (i >= s.length() || s.charAt(i) != '"') {
						throw new IllegalArgumentException("expected a name at " + i);
					}
					String name = string();
					space();
					expect(':');
					map.put(name, value());
					space();
					if (s.startsWith(",", i)) {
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
				if (s.startsWith("]", i)) {
					i++;
					return list;
				}
				while (true) {
					list.add(value());
					space();
					if (s.startsWith(",", i)) {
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
			try {
				return Double.valueOf(s.substring(start, i));
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("bad value at " + start);
			}
		}

		void expect(char c) {
			if (i >= s.length() || s.charAt(i) != c) {
				throw new IllegalArgumentException("expected " + c + " at " + i);
			}
			i++;
		}

		String string() {
			StringBuilder b = new StringBuilder();
			i++;
			while (i < s.length()) {
				char c = s.charAt(i++);
				if (c == '"') {
					return b.toString();
				}
				if (c != '\\') {
					b.append(c);
					continue;
				}
				if (i >= s.length()) {
					break;
				}
				char e = s.charAt(i++);
				switch (e) {
					case 'n': b.append('\n'); break;
					case 't': b.append('\t'); break;
					case 'r': b.append('\r'); break;
					case 'b': b.append('\b'); break;
					case 'f': b.append('\f'); break;
					case 'u':
						if (i + 4 > s.length()) {
							throw new IllegalArgumentException("bad escape");
						}
						b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
						i += 4;
						break;
					default: b.append(e);
				}
			}
			throw new IllegalArgumentException("unterminated string");
		}
	}
}
