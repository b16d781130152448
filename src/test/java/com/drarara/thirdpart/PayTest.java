/*
 * Pushes payment details to the supplyPayDetail route as an outside pay system would. The JSON is
 * encrypted with AES-CBC and PKCS5 padding, using KEY as both key and IV, and sent as Base64 text.
 * The headers hak, htk and hsk carry the app id, a Unix timestamp in seconds and an HMAC-SHA256
 * hex signature. Before each test the student's rows are reset to one 2024 row and one 2023 row. A
 * push must then replace only the pushed year, and any refused push must leave the 2024 row as the
 * only one.
 */
package com.drarara.thirdpart;

import cn.hutool.crypto.Mode;
import cn.hutool.crypto.Padding;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.symmetric.AES;
import com.drarara.ThirdpartTestBase;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.ResultActions;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * Payment details pushed by a third-party pay system (PY1): app pay-system-01 of the EXT_APP_CONFIG
 * dictionary (stubs/platform/dict.tsv), its key both AES key and HMAC key.
 */
class PayTest extends ThirdpartTestBase {

	static final String APP = "pay-system-01";
	/**
	 * Sixteen ASCII bytes, the length AES-128 needs for both the key and the IV built from it in
	 * push.
	 */
	static final String KEY = "PayExtKey0123456";
	/**
	 * In each item paid plus arrearage equals payable: 300000 + 200000 = 500000 for XF, and 120000
	 * + 0 = 120000 for ZSF.
	 */
	static final String DETAILS = "{\"identifier\":\"2024001\",\"schoolYear\":\"2024\",\"payList\":["
		+ "{\"itemName\":\"学费\",\"itemCode\":\"XF\",\"payable\":500000,\"paid\":300000,\"arrearage\":200000},"
		+ "{\"itemName\":\"住宿费\",\"itemCode\":\"ZSF\",\"payable\":120000,\"paid\":120000,\"arrearage\":0}]}";

	@Autowired
	private JdbcTemplate jdbcTemplate;

	/**
	 * The body is the Base64 cipher text with no content type; the signature is passed in as
	 * given, so the tests can pair a body with a mismatched signature.
	 */
	private ResultActions push(String app, String json, String timestamp, String sign) throws Exception {
		String body = new AES(Mode.CBC, Padding.PKCS5Padding, KEY.getBytes(), KEY.getBytes()).encryptBase64(json);
		return mvc.perform(post("/v1/openApi/ext/pay/supplyPayDetail").header("hak", app).header("htk", timestamp).header("hsk", sign).content(body));
	}

	private String sign(String json, String timestamp) throws Exception {
		// The signed text is appId=APP&param=<URL-encoded plain JSON>&timestamp=<seconds>. It
		// covers the plain JSON rather than the cipher text, and it always names APP, even when
		// push sends another app id.
		return SecureUtil.hmacSha256(KEY).digestHex("appId=" + APP + "&param=" + URLEncoder.encode(json, "UTF-8") + "&timestamp=" + timestamp, StandardCharsets.UTF_8);
	}

	private int rows(String schoolYear) {
		return jdbcTemplate.queryForObject("select count(*) from EXT_DATA_PAY_DETAIL where IDENTIFIER = '2024001' and SCHOOL_YEAR = ?", Integer.class, schoolYear);
	}

	@BeforeEach
	void earlierRows() {
		// Rows of two years are planted to tell a year-wide replace from an append: a replace
		// leaves 2 rows for 2024, while an append would leave 3.
		jdbcTemplate.update("delete from EXT_DATA_PAY_DETAIL where IDENTIFIER = '2024001'");
		jdbcTemplate.update("insert into EXT_DATA_PAY_DETAIL (IDENTIFIER, SCHOOL_YEAR, ITEM_NAME, PAYABLE) values ('2024001', '2024', '旧学费', 1)");
		jdbcTemplate.update("insert into EXT_DATA_PAY_DETAIL (IDENTIFIER, SCHOOL_YEAR, ITEM_NAME, PAYABLE) values ('2024001', '2023', '学费', 1)");
	}

	@Test
	void signedDetailsReplaceTheStudentsYear() throws Exception {
		String now = String.valueOf(System.currentTimeMillis() / 1000);
		push(APP, DETAILS, now, sign(DETAILS, now)).andExpect(jsonPath("$.success").value(true));
		assertEquals(2, rows("2024"));
		// The 2023 row is kept, so the replace is limited to the school year in the pushed
		// details.
		assertEquals(1, rows("2023"));
		assertEquals(200000, jdbcTemplate.queryForObject("select ARREARAGE from EXT_DATA_PAY_DETAIL where IDENTIFIER = '2024001' and ITEM_CODE = 'XF'", Integer.class));
	}

	@Test
	void badSignatureUnknownAppAndStaleRequestsAreRefused() throws Exception {
		String now = String.valueOf(System.currentTimeMillis() / 1000);
		// The signature is made over a changed paid amount while the body carries the original, so
		// only the signature differs.
		push(APP, DETAILS, now, sign(DETAILS.replace("300000", "500000"), now)).andExpect(jsonPath("$.msg").value("签名不匹配，请检查"));
		// The unknown app id is refused although its signature is valid for APP.
		push("pay-unknown", DETAILS, now, sign(DETAILS, now)).andExpect(jsonPath("$.msg").value("应用未正确注册，请联系平台管理员"));
		// A timestamp ten minutes in the past is refused as a timeout, even with a matching
		// signature.
		String old = String.valueOf(System.currentTimeMillis() / 1000 - 600);
		push(APP, DETAILS, old, sign(DETAILS, old)).andExpect(jsonPath("$.msg").value("请求超时，请重试"));
		// None of the three refused pushes wrote anything; the planted 2024 row is still the only
		// one.
		assertEquals(1, rows("2024"));
	}
}
