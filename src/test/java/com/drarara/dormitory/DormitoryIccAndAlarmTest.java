/*
 * Covers a combined pull of swipe records from an ICC server at ICC into the app's
 * m_dormitoryrecord, and the alarm page over V_ROOM_MODULE_ALARM_ALL. The first test sets host,
 * port, credentials, department ids and one device code as params, creates swipes on the server
 * with swing(), and expects the pull to store each kept swipe under the id the server returned.
 * Both tests reach the database through the injected default JdbcTemplate rather than a named
 * door-access source.
 */
package com.drarara.dormitory;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import java.net.URLEncoder;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * DM11 swipe records of the Dahua ICC stand-in into the service's own m_dormitoryrecord, and DM12
 * the room module alarm view.
 */
class DormitoryIccAndAlarmTest extends DormitoryTestBase {

	/**
	 * Base URL of the ICC server; the host and port 443 params in the first test point at it.
	 */
	static final String ICC = "https://icc.school.test";

	@Autowired
	private JdbcTemplate jdbcTemplate;

	/**
	 * POSTs a swipe with the device code URL-encoded, since codes contain '$', and returns the
	 * server's data.id as a string.
	 */
	private String swing(String personCode, String deviceCode, int enterOrExit) throws Exception {
		return com.jayway.jsonpath.JsonPath.read(postTo(ICC + "/stub/icc/swing?personCode=" + personCode + "&deviceCode="
			+ URLEncoder.encode(deviceCode, "UTF-8") + "&enterOrExit=" + enterOrExit, null), "$.data.id").toString();
	}

	@Test
	void combinedPullsSwipesOfTheConfiguredDevices() throws Exception {
		param("DAHUA_DORM_HOST", "icc.school.test");
		param("DAHUA_DORM_PORT", "443");
		param("DAHUA_DORM_USERNAME", "dorm");
		param("DAHUA_DORM_PASSWORD", "dorm123");
		param("DAHUA_DORM_CLIENT_ID", "thirdpart");
		param("DAHUA_DORM_CLIENT_SECRET", "thirdpart_secret");
		param("DAHUA_DORM_DEPTIDS", "1");
		// Only this device is configured, so the swipe on device 1000002 is expected to be
		// skipped.
		param("device_sbbh", "1000001$0$0$0");
		String kept = swing("2024001", "1000001$0$0$0", 2);
		String dropped = swing("2024002", "1000002$0$0$0", 1);

		mvc.perform(get("/v1/gdxy/combined").header(AUTH_HEADER, adminToken())).andExpect(jsonPath("$.success").value(true));
		Map<String, Object> row = jdbcTemplate.queryForMap("select * from m_dormitoryrecord where id = ?", Long.valueOf(kept));
		assertEquals("2024001", row.get("outid"));
		// The stored row carries card 7B43B78A, and enterOrExit 2 is stored as iotype 1.
		assertEquals("7B43B78A", row.get("scardsnr"));
		assertEquals(1, row.get("iotype"));
		assertEquals(0, jdbcTemplate.queryForObject("select count(*) from m_dormitoryrecord where id = ?", Integer.class, Long.valueOf(dropped)));

		// A wrong password makes the whole pull report success=false.
		param("DAHUA_DORM_PASSWORD", "wrong");
		mvc.perform(get("/v1/gdxy/combined").header(AUTH_HEADER, adminToken())).andExpect(jsonPath("$.success").value(false));
	}

	@Test
	void alarmPageFiltersTheView() throws Exception {
		// The view is emptied and filled directly so total counts only these two rows, of which
		// roomName 1号楼 matches only the first.
		jdbcTemplate.update("delete from V_ROOM_MODULE_ALARM_ALL");
		jdbcTemplate.update("insert into V_ROOM_MODULE_ALARM_ALL (room_name, mac, happenopdt, alarm_status, business_type) values ('1号楼101', 'AA01', sysdate, '1', 'water')");
		jdbcTemplate.update("insert into V_ROOM_MODULE_ALARM_ALL (room_name, mac, happenopdt, alarm_status, business_type) values ('2号楼201', 'AA02', sysdate, '1', 'power')");
		mvc.perform(get("/v1/api/roomModuLeAlarmInfo/getRoomModuLeAlarmInfo").param("roomName", "1号楼").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.total").value(1))
			.andExpect(jsonPath("$.records[0].mac").value("AA01"));
	}
}
