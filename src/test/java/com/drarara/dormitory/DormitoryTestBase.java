package com.drarara.dormitory;

import com.baomidou.dynamic.datasource.DynamicRoutingDataSource;
import com.drarara.ThirdpartTestBase;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import javax.sql.DataSource;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The door-access databases (poistore, poistorea, poistoreb) as the app reaches them, and the
 * system params of the platform stand-in that the dormitory jobs read.
 */
abstract class DormitoryTestBase extends ThirdpartTestBase {

	@Autowired
	private DataSource dataSource;

	protected JdbcTemplate db(String name) {
		return new JdbcTemplate(((DynamicRoutingDataSource) dataSource).getDataSource(name));
	}

	/** sets a system param on the blade-system stand-in, as the admin front end does */
	protected void param(String key, String value) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(platformUrl + "/client/param/submit").openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(("{\"paramKey\":\"" + key + "\",\"paramValue\":" + (value == null ? "null" : "\"" + value + "\"") + "}").getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, connection.getResponseCode());
	}

	protected String param(String key) throws IOException {
		return com.jayway.jsonpath.JsonPath.read(call("GET", platformUrl + "/client/param/value?paramKey=" + key), "$.data");
	}
}
