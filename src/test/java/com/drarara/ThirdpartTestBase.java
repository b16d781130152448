package com.drarara;

import cn.hutool.core.util.URLUtil;
import com.jayway.jsonpath.JsonPath;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * Starts the real application context, on port 18105, against the MariaDB, Redis and stand-ins
 * that stubs/start brings up.
 */
@SpringBootTest(classes = ThirdpartApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = {
	"server.port=${THIRDPART_TEST_PORT:18105}",
	// what BladeApplication.run sets for "drarara-thirdpart" in the dev profile
	"spring.application.name=drarara-thirdpart", "spring.profiles.active=dev", "blade.env=dev", "blade.name=drarara-thirdpart",
	"blade.is-local=true", "blade.dev-mode=true", "knife4j.enable=true", "knife4j.production=false",
	"spring.mvc.pathmatch.matching-strategy=ANT_PATH_MATCHER"})
@AutoConfigureMockMvc
public abstract class ThirdpartTestBase {

	public static final String AUTH_HEADER = "Blade-Auth";
	/** the CAS servers' stand-in (stubs/CasServer.java) */
	protected static final String CAS = "http://127.0.0.1:18180";
	/** the admin front end's CAS landing page, where the CAS logins hand their one-time key */
	protected static final String SABER = "https://saber.school.test/#/casLogin";
	/** Basic credentials of the saber client, as request.token.config.authorization holds them */
	public static final String CLIENT_BASIC = "Basic " + Base64.getEncoder().encodeToString("saber:saber_secret".getBytes(StandardCharsets.UTF_8));

	@Autowired
	protected MockMvc mvc;

	@Autowired
	private JdbcTemplate configJdbc;

	@Value("${spring.cloud.discovery.client.simple.instances.blade-auth[0].uri}")
	protected String platformUrl;

	@Value("${server.port}")
	protected int port;

	/** This app on its real port, as a browser reaches it. */
	protected String app() {
		return "http://127.0.0.1:" + port;
	}

	/** A query parameter of a URL (the query may follow a "#"), decoded. */
	protected static String queryParam(String url, String name) {
		for (String pair : url.substring(url.indexOf('?') + 1).split("[&#]")) {
			if (pair.startsWith(name + "=")) {
				return URLUtil.decode(pair.substring(name.length() + 1));
			}
		}
		return null;
	}

	/**
	 * Follows the redirects from url as a browser does while they stay on this app or the CAS
	 * stand-in, where the user logs in as casUser; answers every URL visited, the last the one left at.
	 */
	protected List<String> browse(String url, String casUser) throws IOException {
		List<String> visited = new ArrayList<>();
		while (visited.add(url) && visited.size() < 12 && (url.startsWith(app()) || url.startsWith(CAS))) {
			HttpURLConnection connection = (HttpURLConnection) new URL(url.startsWith(CAS) && url.contains("/login?") ? url + "&username=" + casUser : url).openConnection();
			connection.setInstanceFollowRedirects(false);
			connection.getResponseCode();
			String location = connection.getHeaderField("Location");
			if (location == null) {
				break;
			}
			url = new URL(new URL(url), location).toString();
		}
		return visited;
	}

	/** GETs url without following redirects, sending the given headers (name, value, …), and answers the Location of its 302. */
	protected static String location(String url, String... headers) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setInstanceFollowRedirects(false);
		for (int i = 0; i < headers.length; i += 2) {
			connection.setRequestProperty(headers[i], headers[i + 1]);
		}
		assertEquals(302, connection.getResponseCode(), url);
		return connection.getHeaderField("Location");
	}

	protected static String enc(String value) {
		return URLUtil.encodeAll(value);
	}

	/** An administrator's platform token from the blade-auth stand-in, as the admin front end gets it. */
	protected String adminToken() throws IOException {
		return userToken("admin", "admin123");
	}

	/** A user's platform token ("bearer …") from the blade-auth stand-in. */
	protected String userToken(String account, String password) throws IOException {
		return "bearer " + JsonPath.read(postTo(platformUrl + "/oauth/token?grant_type=password&scope=all&tenant_id=000000&username="
			+ URLEncoder.encode(account, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"), CLIENT_BASIC), "$.access_token");
	}

	/** POSTs to a stand-in and answers the body. */
	protected static String postTo(String url, String authorization) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		if (authorization != null) {
			connection.setRequestProperty("Authorization", authorization);
		}
		return body(connection);
	}

	/** Calls a stand-in (GET, DELETE …) and answers the body. */
	protected static String call(String method, String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		return body(connection);
	}

	private static String body(HttpURLConnection connection) throws IOException {
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			body.write(buffer, 0, n);
		}
		return new String(body.toByteArray(), StandardCharsets.UTF_8);
	}

	/** An enabled message-channel config row with the given settings JSON. */
	protected void messageConfig(String code, String json) throws Exception {
		mvc.perform(post("/message/config/submit").header(AUTH_HEADER, adminToken()).contentType(MediaType.APPLICATION_JSON)
				.content("{\"code\":\"" + code + "\",\"enabled\":\"1\",\"configContext\":\"" + json.replace("\"", "\\\"") + "\"}"))
			.andExpect(jsonPath("$.success").value(true));
	}

	/** A CAS login's THIRDPART_CONFIG_NEW row: this app and saber_cas_login_url, then the given JSON members. */
	protected void casConfig(String code, String json) throws Exception {
		thirdpartConfig(code, "{\"scheme\":\"http\",\"server_name\":\"127.0.0.1:" + port + "\",\"saber_cas_login_url\":\"" + SABER + "\"," + json + "}");
	}

	/** An enabled THIRDPART_CONFIG_NEW row with the given settings JSON, written through the admin route (any older row of the code is dropped first). */
	protected void thirdpartConfig(String code, String json) throws Exception {
		configJdbc.update("delete from THIRDPART_CONFIG_NEW where CONFIG_CODE = ?", code);
		mvc.perform(post("/confignew/submit").header(AUTH_HEADER, adminToken()).contentType(MediaType.APPLICATION_JSON)
				.content("{\"configCode\":\"" + code + "\",\"configEnable\":\"1\",\"configContext\":\"" + json.replace("\"", "\\\"") + "\"}"))
			.andExpect(jsonPath("$.success").value(true));
	}
}
