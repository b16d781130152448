/*
 * Exercises the e-mail features end to end against a local mail server. It covers the admin routes
 * over thirdpart_message_email, the bulk and per-row push that takes its SMTP settings from the
 * 'email' channel config, the direct send and batch-send API, and the verification-code send and
 * check. Each test starts from what clean() leaves: no email rows, no email channel config, no
 * cached message configs and empty mailboxes. Delivered mail is read back by logging into each
 * recipient's IMAP mailbox with inbox(), and each row's outcome is read from its send_status
 * column with statusOf().
 */
package com.drarara.smtp;

import com.drarara.ThirdpartTestBase;
import com.jayway.jsonpath.JsonPath;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

import javax.mail.AuthenticationFailedException;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * E-mail: record admin, push through the email channel config, SMTP send API,
 * verification code. The SMTP server is the GreenMail that stubs/start runs on 3025 (spring.mail.*
 * and the channel config point there); it knows one login, thirdpart/secret, which the channel
 * config uses, and each recipient's mail is read back from its mailbox over IMAP.
 */
class MailTest extends ThirdpartTestBase {

	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Autowired
	private RedisTemplate<String, Object> redisTemplate;

	/**
	 * Runs before every test so that counts such as sendMessageAll's data and the inbox lengths
	 * only see this test's own rows and mail.
	 */
	@BeforeEach
	void clean() throws IOException {
		jdbcTemplate.update("delete from thirdpart_message_email");
		// Only the email channel row is deleted, so other channels' configs stay; the push test
		// recreates the email channel with messageConfig.
		jdbcTemplate.update("delete from thirdpart_message_config where code = 'email'");
		// Cached message channel configs under this key prefix are dropped so that a deleted or
		// edited config row is not served from Redis.
		redisTemplate.delete(redisTemplate.keys("third-part::config_message_*"));
		// Empties every mailbox so each test's inbox() counts start from zero.
		purgeMail();
	}

	private static void purgeMail() throws IOException {
		// A POST with no body to the mail server's purge endpoint on port 18240.
		postTo("http://127.0.0.1:18240/api/mail/purge", null);
	}

	/** The mail in a recipient's mailbox (login and password: the address); none before its first mail. */
	private static MimeMessage[] inbox(String address) throws Exception {
		Store store = Session.getInstance(new Properties()).getStore("imap");
		try {
			// The password is the address itself. A failed login is turned into an empty array, so
			// a test can assert a count of zero instead of catching an error.
			store.connect("127.0.0.1", 3143, address, address);
		} catch (AuthenticationFailedException noMailboxYet) {
			return new MimeMessage[0];
		}
		try {
			Folder folder = store.getFolder("INBOX");
			folder.open(Folder.READ_ONLY);
			Message[] messages = folder.getMessages();
			MimeMessage[] copies = new MimeMessage[messages.length];
			for (int i = 0; i < messages.length; i++) {
				// Each message is copied through the MimeMessage copy constructor, which reads the
				// whole message. The IMAP-backed originals could no longer be read once the store
				// is closed in the finally block.
				copies[i] = new MimeMessage((MimeMessage) messages[i]);
			}
			return copies;
		} finally {
			store.close();
		}
	}

	private void insertEmailRow(long id, String email) {
		// Inserts a pending row with send_status '0'. The title and content are fixed, and the
		// push test checks them in the received mail; email may be null to get a row with no
		// address.
		jdbcTemplate.update("insert into thirdpart_message_email (id, source, title, content, person_no, email, send_status, create_time, is_deleted)"
			+ " values (?, '教务', '考试通知', '明天 9:00 考试', '2024001', ?, '0', now(), 0)", id, email);
	}

	private String statusOf(long id) {
		// Returns the raw status code. These tests expect '0' before sending, '1' after a
		// successful send and '2' for a row that could not be sent.
		return jdbcTemplate.queryForObject("select send_status from thirdpart_message_email where id = ?", String.class, id);
	}

	private static String textOf(Message message) throws Exception {
		// For the single-part text and HTML mails received here, getContent returns the body as a
		// String, which valueOf passes through.
		return String.valueOf(message.getContent());
	}

	@Test
	void recordsAdmin() throws Exception {
		// Walks one row through save, page, update, detail, remove and list. The page filter uses
		// queryKey against the title and personNo, and it shows status '0' by its display name.
		mvc.perform(post("/message/email/save").header(AUTH_HEADER, adminToken()).contentType(MediaType.APPLICATION_JSON)
				.content("{\"source\":\"教务\",\"title\":\"考试通知\",\"content\":\"c\",\"personNo\":\"2024001\",\"email\":\"s1@school.test\"}"))
			.andExpect(jsonPath("$.success").value(true));
		String page = mvc.perform(get("/message/email/page").param("queryKey", "考试").param("personNo", "2024001").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data.total").value(1))
			.andExpect(jsonPath("$.data.records[0].email").value("s1@school.test"))
			.andExpect(jsonPath("$.data.records[0].sendStatusName").value("未发送"))
			.andReturn().getResponse().getContentAsString();
		// The id comes back as a JSON string. It is read as String and spliced unchanged into the
		// later bodies and parameters.
		String id = JsonPath.read(page, "$.data.records[0].id");
		mvc.perform(post("/message/email/update").header(AUTH_HEADER, adminToken()).contentType(MediaType.APPLICATION_JSON)
				.content("{\"id\":\"" + id + "\",\"title\":\"补考通知\"}"))
			.andExpect(jsonPath("$.success").value(true));
		mvc.perform(get("/message/email/detail").param("id", id).header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data.title").value("补考通知"));
		mvc.perform(post("/message/email/remove").param("ids", id).header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.success").value(true));
		// After remove, a list total of 0 shows the removed row is no longer listed.
		mvc.perform(get("/message/email/list").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data.total").value(0));
	}

	@Test
	void pushSendsPendingRowsThroughTheChannelConfig() throws Exception {
		// Creates the email channel config pointing at the local SMTP server, sending as
		// thirdpart@localhost.
		messageConfig("email", smtp("thirdpart@localhost"));
		insertEmailRow(1001L, "s1@school.test");
		// Beside the one valid address, a malformed address and a null address give rows that
		// cannot be sent.
		insertEmailRow(1002L, "not-an-address");
		insertEmailRow(1003L, null);

		// data is the number of mails sent: 1 of the 3 pending rows.
		mvc.perform(get("/message/email/sendMessageAll").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data").value(1));
		MimeMessage[] received = inbox("s1@school.test");
		assertEquals(1, received.length);
		assertEquals("s1@school.test", received[0].getAllRecipients()[0].toString());
		assertEquals("考试通知", received[0].getSubject());
		assertEquals("明天 9:00 考试", textOf(received[0]).trim());
		assertEquals("1", statusOf(1001L));
		// Both unsendable rows, malformed and null, end with status '2'; only the valid one is
		// '1'.
		assertEquals("2", statusOf(1002L));
		assertEquals("2", statusOf(1003L));
		// The remark of a sent row records the mail's message marker, which begins with '<'.
		assertTrue(jdbcTemplate.queryForObject("select remark from thirdpart_message_email where id = 1001", String.class)
			.startsWith("发送邮箱返回的消息标记=<"));

		// A row already sent is refused with a message rather than being mailed again.
		mvc.perform(post("/message/email/sendMessage").param("id", "1001").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.msg").value("消息已经推送成功，不能重复推送"));
		// A batch over one sent row and one failed row sends nothing (data 0), and the mailbox
		// still holds a single mail.
		mvc.perform(post("/message/email/sendMessageBatch").param("ids", "1001,1002").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data").value(0));
		assertEquals(1, inbox("s1@school.test").length);

		// an edit of the channel reaches the next mail
		String id = JsonPath.read(mvc.perform(get("/message/config/detail").param("code", "email").header(AUTH_HEADER, adminToken()))
			.andReturn().getResponse().getContentAsString(), "$.data.id");
		// The new settings JSON is embedded as a JSON string value, so its quotes are escaped with
		// replace.
		mvc.perform(post("/message/config/update").header(AUTH_HEADER, adminToken()).contentType(MediaType.APPLICATION_JSON)
				.content("{\"id\":\"" + id + "\",\"configContext\":\"" + smtp("notice@localhost").replace("\"", "\\\"") + "\"}"))
			.andExpect(jsonPath("$.success").value(true));
		insertEmailRow(1004L, "s1@school.test");
		mvc.perform(get("/message/email/sendMessageAll").header(AUTH_HEADER, adminToken())).andExpect(jsonPath("$.data").value(1));
		// Index 1 is the second mail in this mailbox, the one sent after the edit; its From is the
		// edited sender.
		assertEquals("notice@localhost", inbox("s1@school.test")[1].getFrom()[0].toString());
	}

	/** the email channel's settings: the GreenMail SMTP server, sending as from */
	private static String smtp(String from) {
		// Key names, FORM included, are used exactly as written. USER and PASS are the one login
		// the SMTP server accepts.
		return "{\"HOST\":\"127.0.0.1\",\"PORT\":\"3025\",\"FORM\":\"" + from + "\",\"USER\":\"thirdpart\",\"PASS\":\"secret\"}";
	}

	@Test
	void sendPutsAllRecipientsInOneMailAndSendBatchOneMailEach() throws Exception {
		// A comma-separated to sends one mail addressed to both recipients.
		mvc.perform(post("/v1/api/mail/smtp/send").header(AUTH_HEADER, adminToken()).contentType(MediaType.APPLICATION_JSON)
				.content("{\"to\":\"a@school.test,b@school.test\",\"subject\":\"通知\",\"text\":\"<p>你好</p>\"}"))
			.andExpect(jsonPath("$.success").value(true));
		// one mail with two recipients: a copy in each mailbox
		MimeMessage[] received = inbox("a@school.test");
		assertEquals(1, received.length);
		assertEquals(1, inbox("b@school.test").length);
		// Both addresses appear in the TO header of that single mail.
		assertEquals(2, received[0].getRecipients(Message.RecipientType.TO).length);
		assertEquals("thirdpart@localhost", received[0].getFrom()[0].toString());
		// SpringBlade's XSS filter strips the tags from the request body before the controller sees it
		assertEquals("你好", textOf(received[0]));
		// The content type is still text/html even though the tags were removed from the body.
		assertTrue(received[0].getContentType().startsWith("text/html"));

		// The mailboxes are emptied between the two parts so each holds only the batch mail.
		purgeMail();
		// Here the recipients are separated by a semicolon; each address gets its own mail, so
		// each copy has a single TO recipient.
		mvc.perform(post("/v1/api/mail/smtp/sendBatch").header(AUTH_HEADER, adminToken()).contentType(MediaType.APPLICATION_JSON)
				.content("{\"to\":\"a@school.test;b@school.test\",\"subject\":\"通知\",\"text\":\"hi\"}"))
			.andExpect(jsonPath("$.success").value(true));
		for (String address : new String[] {"a@school.test", "b@school.test"}) {
			received = inbox(address);
			assertEquals(1, received.length);
			assertEquals(1, received[0].getRecipients(Message.RecipientType.TO).length);
		}
	}

	@Test
	void codeSentByMailIsAcceptedAndAWrongOneRefused() throws Exception {
		// Sets the template for the code mail in the platform's system parameters before the code
		// is sent.
		setPlatformParam("email_msg_content", "您的验证码是$$，5分钟内有效_300");
		// One token is reused for both sendCode and checkCode, so both calls carry the same
		// caller.
		String token = adminToken();
		mvc.perform(post("/v1/openApi/mail/sendCode").header(AUTH_HEADER, token).contentType(MediaType.APPLICATION_JSON)
				.content("{\"to\":\"u@school.test\"}"))
			.andExpect(jsonPath("$.success").value(true));
		MimeMessage[] received = inbox("u@school.test");
		assertEquals(1, received.length);
		assertEquals("动态验证码", received[0].getSubject());
		// The code is taken as the first run of six digits in the mail body.
		Matcher code = Pattern.compile("\\d{6}").matcher(textOf(received[0]));
		assertTrue(code.find());

		// The wrong code always differs from the real one: '000000', or '111111' when the real
		// code happens to be '000000'.
		mvc.perform(get("/v1/openApi/mail/checkCode").param("code", "000000".equals(code.group()) ? "111111" : "000000").header(AUTH_HEADER, token))
			.andExpect(jsonPath("$.success").value(false))
			.andExpect(jsonPath("$.msg").value("验证码错误！"));
		// The wrong attempt comes first, so this shows the real code is still accepted after a
		// failed try.
		mvc.perform(get("/v1/openApi/mail/checkCode").param("code", code.group()).header(AUTH_HEADER, token))
			.andExpect(jsonPath("$.success").value(true))
			.andExpect(jsonPath("$.msg").value(startsWith("验证成功")));
	}

	/** Changes a system parameter in the blade-system stand-in. */
	private void setPlatformParam(String key, String value) throws IOException {
		// Sends the parameter as a raw JSON POST to platformUrl. Key and value are spliced in
		// without escaping, so they must not contain quotes or backslashes.
		HttpURLConnection connection = (HttpURLConnection) new URL(platformUrl + "/client/param/submit").openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(("{\"paramKey\":\"" + key + "\",\"paramValue\":\"" + value + "\"}").getBytes(StandardCharsets.UTF_8));
		}
		// getResponseCode sends the request and waits for the answer; anything other than 200
		// fails the test.
		assertEquals(200, connection.getResponseCode());
	}
}
