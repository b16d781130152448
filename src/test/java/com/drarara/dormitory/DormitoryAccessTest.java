/*
 * Exercises the dormitory door-access grant routes against three door-access databases (poistore,
 * poistorea, poistoreb), driving them through MockMvc with an admin token and through the injected
 * Feign client, then reading the rows back with plain SQL. Before each test, clear() writes the
 * type and ecode params for the plain, A and B targets, sets DORM_INOUT_GRANTTYPE_ISOPEN to 1 and
 * dorm_inout_type to 0, and empties the grant, swipe-record and room-user tables of all three
 * databases. Params that clear() does not touch, such as the watermarks and
 * CREATE_DORMITORY_LIMIT_B, are set by each test that needs them. Tests seed swipes where needed,
 * call a sync, save, page or update route, and assert on columns or JSON paths.
 */
package com.drarara.dormitory;

import com.drarara.thirdpart.feign.IitoryAndOutIdClient;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import java.util.Arrays;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * DM4-DM10: students' door-access grants (m_dormitoryandoutid) from the beds of the dorm-stay
 * stand-in, single grants through the API and the Feign routes, and swipe records
 * (m_dormitoryrecord) of the door-access databases.
 */
class DormitoryAccessTest extends DormitoryTestBase {

	/** the Feign client other services use to reach this one (/client/**) */
	@Autowired
	private IitoryAndOutIdClient client;

	/**
	 * Runs before every test, so each test starts from the same params and empty tables; the grant
	 * asserts below, such as dormtype 6, depend on these params.
	 */
	@BeforeEach
	void clear() throws Exception {
		for (String suffix : new String[]{"", "_A", "_B"}) {
			// For each target the type is 6 and the ecode is seven zeros followed by the suffix
			// length: an empty suffix gives 00000000, while _A and _B both give 00000002, the
			// ecode asserted for poistorea and poistoreb grants below.
			param("DORM_ITORY_TYPE" + suffix, "6");
			param("DORM_ITORY_ECODE" + suffix, "0000000" + suffix.length());
		}
		param("DORM_INOUT_GRANTTYPE_ISOPEN", "1");
		param("dorm_inout_type", "0");
		// All three tables are cleared in every database so rows left by one test cannot break
		// another's exact-list or single-row asserts; queryForMap on m_roomuser, for example,
		// expects exactly one row.
		for (String name : new String[]{"poistore", "poistorea", "poistoreb"}) {
			db(name).update("delete from m_dormitoryandoutid");
			db(name).update("delete from m_dormitoryrecord");
			db(name).update("delete from m_roomuser");
		}
	}

	/**
	 * Sends an authenticated GET and requires success=true in the JSON body; it checks nothing
	 * else, so each test asserts the effect on the database itself.
	 */
	private void run(String path) throws Exception {
		mvc.perform(get(path).header(AUTH_HEADER, adminToken())).andExpect(jsonPath("$.success").value(true));
	}

	/**
	 * Reads one grant by outid from the named database; queryForMap throws when no row or more
	 * than one row matches, so a missing or duplicated grant fails the test here.
	 */
	private Map<String, Object> grant(String name, String outId) {
		return db(name).queryForMap("select * from m_dormitoryandoutid where outid = ?", outId);
	}

	/**
	 * Inserts one swipe into poistore only, with fixed ecode, card and terminal, iotype 0 and
	 * updateflag 1; time is concatenated into the SQL as an expression such as now() or now() -
	 * interval 1 day, so the database clock sets opertime, while outid and areaCode are bound
	 * parameters.
	 */
	private void record(String outId, String areaCode, String time) {
		db("poistore").update("insert into m_dormitoryrecord (ecode, outid, scardsnr, opertime, termname, areacode, iotype, updateflag) values "
			+ "('00000000', ?, 'C1', " + time + ", '1号楼大门', ?, 0, 1)", outId, areaCode);
	}

	@Test
	void fullSyncReplacesGrantsWithTheStudentsInBeds() throws Exception {
		// This pre-existing grant must be gone after the sync, which shows the full sync replaces
		// the table rather than appending to it.
		db("poistore").update("insert into m_dormitoryandoutid (outid, dormcode, iotype) values ('old', '1', 1)");
		// Each target syncs into its own database; the loop below expects the same two students in
		// all three.
		for (String target : new String[]{"dormitory", "dormitorya", "dormitoryb"}) {
			run("/v1/api/" + target + "/createItoryAndOutId");
		}
		for (String name : new String[]{"poistore", "poistorea", "poistoreb"}) {
			assertEquals(Arrays.asList("2024001", "2024002"), db(name).queryForList("select outid from m_dormitoryandoutid order by outid", String.class));
		}
		Map<String, Object> grant = grant("poistore", "2024001");
		assertEquals("3300000000000000001", grant.get("dormcode"));
		assertEquals(6, grant.get("dormtype"));
		assertEquals(1, grant.get("granttype"));
		// The B database gets ecode 00000002 from DORM_ITORY_ECODE_B.
		assertEquals("00000002", grant("poistoreb", "2024002").get("ecode"));
	}

	@Test
	void incrementalSyncUpsertsChangedBedsAndMovesTheWatermark() throws Exception {
		// The watermark is set to the same value before each run, so both runs cover the same
		// window; the single resulting row shows the second run updates rather than duplicates.
		param("createItoryAndOutIdAuto", "2025-01-01 00:00:00");
		run("/v1/api/dormitory/createItoryAndOutIdAuto");
		param("createItoryAndOutIdAuto", "2025-01-01 00:00:00");
		run("/v1/api/dormitory/createItoryAndOutIdAuto");
		assertEquals(Arrays.asList("2024002"), db("poistore").queryForList("select outid from m_dormitoryandoutid", String.class));
		// After a run the job stores a new watermark, so the param no longer holds the value set
		// above.
		assertNotEquals("2025-01-01 00:00:00", param("createItoryAndOutIdAuto"));

		// B keeps room and building codes, and the physical card (byte-reversed hex) of the student
		param("createItoryAndOutIdAutoB", "2000-01-01 00:00:00");
		// Limits the B sync to this area code, so the row read for 2024001 comes from within it.
		param("CREATE_DORMITORY_LIMIT_B", "3100000000000000003");
		run("/v1/api/dormitoryb/createItoryAndOutIdAuto");
		Map<String, Object> grant = grant("poistoreb", "2024001");
		assertEquals("101", grant.get("dormcode"));
		assertEquals("B01", grant.get("buildingcode"));
		// The card number is expected in decimal, computed here by parsing the hex string with
		// Long.parseLong in base 16.
		assertEquals(String.valueOf(Long.parseLong("8AB7437B", 16)), grant.get("cardno"));
		mvc.perform(get("/v1/api/dormitoryb/outidPage").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data.records[0].studentName").value("张三"));
	}

	@Test
	void oneStudentIsGrantedThroughTheApiAndTheFeignRoutes() throws Exception {
		// The API save stores the requested ioType unchanged, 0 here.
		run("/v1/api/dormitory/saveItoryAndOutId?outId=2024003&dormCode=3300000000000000001&ioType=0");
		assertEquals(0, grant("poistore", "2024003").get("iotype"));

		// Saving with a time range sets granttype 2, unlike the 1 written by the plain sync.
		client.saveItoryAndOutIdWithTimeRange("2024002", "3300000000000000002", "1", "", "2025-07-01 08:00:00", "2025-07-10 20:00:00");
		assertEquals(2, grant("poistore", "2024002").get("granttype"));
		// stored as given, in the database's own clock
		assertEquals("2025-07-01 08:00:00 2025-07-10 20:00:00", db("poistore").queryForObject(
			"select concat(cast(starttime as char), ' ', cast(endtime as char)) from m_dormitoryandoutid where outid = '2024002'", String.class));

		// The A and B variants write into poistorea and poistoreb; A's ecode 00000002 comes from
		// DORM_ITORY_ECODE_A.
		client.saveItoryAndOutIdNewA("2024001", "3300000000000000001", "1", "", "", "", 1);
		assertEquals("00000002", grant("poistorea", "2024001").get("ecode"));
		client.saveItoryAndOutIdNewB("2024001", "B01", "101", "1", "", "", "", 1);
		assertEquals(String.valueOf(Long.parseLong("8AB7437B", 16)), grant("poistoreb", "2024001").get("cardno"));

		// room/bed mode: the bed's room gets the student, with the in/out flag reversed
		param("dorm_inout_type", "1");
		// With dorm_inout_type 1, an empty dormCode and a bed code write a row to m_roomuser, and
		// ioType "1" is stored as 0.
		client.saveItoryAndOutId("2024001", "", "1", "3400000000000000001");
		Map<String, Object> roomUser = db("poistore").queryForMap("select * from m_roomuser");
		assertEquals("3300000000000000001", roomUser.get("room_id"));
		assertEquals("1床", roomUser.get("bed_name"));
		assertEquals(0, roomUser.get("iotype"));
	}

	@Test
	void grantAndRecordPagesNameTheStudents() throws Exception {
		// Grants one student so outidPage has a row to join with room and student names; queryKey
		// 20240 is part of that student number.
		client.saveItoryAndOutId("2024001", "3300000000000000001", "1", "");
		mvc.perform(get("/v1/api/dormitory/outidPage").param("queryKey", "20240").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data.records[0].typeName").value("101"))
			.andExpect(jsonPath("$.data.records[0].studentName").value("张三"));

		// Two swipes in areas A1 and A2 that the area filters below tell apart.
		record("2024001", "A1", "now()");
		record("2024002", "A2", "now()");
		mvc.perform(get("/v1/api/dormitory/recordPage").param("studentNo", "张三").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data.records.length()").value(1))
			.andExpect(jsonPath("$.data.records[0].deptName").value("信息学院"));
		// A one-character search is rejected with success=false rather than returning an empty
		// page.
		mvc.perform(get("/v1/api/dormitory/recordPage").param("studentNo", "张").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.success").value(false));
		// a search that finds no student (or no room) lists nothing
		mvc.perform(get("/v1/api/dormitory/recordPage").param("studentNo", "nobody").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data.records.length()").value(0));
		mvc.perform(get("/v1/api/dormitory/dormRecordPage").param("studentNo", "R999").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data.records.length()").value(0));

		// Restricts the dorm record page to areas A2 and A3, so only the A2 swipe, the second
		// student's, remains.
		param("DORM_ITORY_DORM_AREACODE", "A2,A3");
		mvc.perform(get("/v1/api/dormitory/dormRecordPage").param("itoryType", "1").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data.records.length()").value(1))
			.andExpect(jsonPath("$.data.records[0].studentName").value("王五"));
		// a building or door names its areas in the business dictionaries; an unknown one keeps the param's
		mvc.perform(get("/v1/api/dormitory/dormRecordPage").param("itoryType", "1").param("symj", "B01").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data.records[0].studentName").value("张三"));
		mvc.perform(get("/v1/api/dormitory/dormRecordPage").param("itoryType", "1").param("symj", "B99").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data.records[0].studentName").value("王五"));
		// itoryType 2 with door code D01 lists only the first student's swipe.
		mvc.perform(get("/v1/api/dormitory/dormRecordPage").param("itoryType", "2").param("mjdm", "D01").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data.records.length()").value(1))
			.andExpect(jsonPath("$.data.records[0].studentName").value("张三"));
	}

	@Test
	void deptAndUserUpdatesMarkTheGrantsChanged() throws Exception {
		client.saveItoryAndOutId("2024001", "3300000000000000001", "1", "");
		client.saveItoryAndOutId("2024002", "3300000000000000002", "1", "");
		JdbcTemplate door = db("poistore");
		// Both grants are reset to updateflag 0 so that each update below can be seen flagging
		// only its own grants.
		door.update("update m_dormitoryandoutid set updateflag = 0");
		// Posting 3300000000000000001, the dormCode granted to 2024001, flags that grant and
		// leaves 2024002 at 0.
		mvc.perform(post("/client/updateCustDept").param("id", "3300000000000000001")).andExpect(jsonPath("$.success").value(true));
		assertEquals(1, grant("poistore", "2024001").get("updateflag"));
		assertEquals(0, grant("poistore", "2024002").get("updateflag"));
		// A student-number list flags the grants of exactly those students.
		client.updateCustUserList(Arrays.asList("2024002"));
		assertEquals(1, grant("poistore", "2024002").get("updateflag"));
	}

	@Test
	void recordIsMarkedProcessed() throws Exception {
		record("2024001", "A1", "now()");
		// The single record's generated id is what the Feign route takes, passed as a string.
		Long id = db("poistore").queryForObject("select id from m_dormitoryrecord", Long.class);
		client.updateItoryRecord(String.valueOf(id));
		// Processing changes updateflag from the inserted 1 to 0.
		assertEquals(0, db("poistore").queryForObject("select updateflag from m_dormitoryrecord", Integer.class));
	}

	@Test
	void accessRecordsOfTodayForTheGivenStudents() throws Exception {
		// Two swipes from today and one from yesterday; asking for 2024001 returns one row, so
		// both the student filter and the today filter apply.
		record("2024001", "A1", "now()");
		record("2024001", "A1", "now() - interval 1 day");
		record("2024002", "A1", "now()");
		mvc.perform(post("/client/exportAccessRecords").param("stuNos", "2024001"))
			.andExpect(jsonPath("$.data.length()").value(1))
			.andExpect(jsonPath("$.data[0].outid").value("2024001"));
	}
}
