/*
 * Checks the sync of the area, floor and room tree into m_dormitory of the three door-access
 * databases, plus its paged listing and clearing. clear() gives each target distinct type and
 * ecode params (6 and 00000001, 5 and 0000000A, 6 and 0000000B) and empties m_dormitory in all
 * three before every test, so each assert can tell which target wrote a row. Full syncs go through
 * sync(), an authenticated GET that must return success, while incremental syncs read and advance
 * a watermark param per target that each test sets itself.
 */
package com.drarara.dormitory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * DM1-DM3: areas, floors and rooms of the basedata stand-in into m_dormitory of the door-access
 * databases, their page and clearing.
 */
class DormitoryResourceTest extends DormitoryTestBase {

	@BeforeEach
	void clear() throws Exception {
		param("DORM_ITORY_TYPE", "6");
		param("DORM_ITORY_ECODE", "00000001");
		param("DORM_ITORY_TYPE_A", "5");
		param("DORM_ITORY_ECODE_A", "0000000A");
		param("DORM_ITORY_TYPE_B", "6");
		param("DORM_ITORY_ECODE_B", "0000000B");
		for (String name : new String[]{"poistore", "poistorea", "poistoreb"}) {
			db(name).update("delete from m_dormitory");
		}
	}

	private void sync(String path) throws Exception {
		mvc.perform(get(path).header(AUTH_HEADER, adminToken())).andExpect(jsonPath("$.success").value(true));
	}

	@Test
	void fullSyncWritesTheTreeOnce() throws Exception {
		sync("/v1/api/dormitory/createDormItory");
		// Running the full sync twice must still leave 8 rows, so a second run does not duplicate
		// the tree.
		sync("/v1/api/dormitory/createDormItory");
		List<Map<String, Object>> rows = db("poistore").queryForList("select * from m_dormitory order by levelnum, code");
		assertEquals(8, rows.size());
		Map<String, Object> room = db("poistore").queryForMap("select * from m_dormitory where code = '3300000000000000001'");
		// The room hangs under floor 3200000000000000001 and carries dormtype 5, and its ecode
		// 00000001 comes from DORM_ITORY_ECODE.
		assertEquals("3200000000000000001", room.get("pcode"));
		assertEquals(5, room.get("dormtype"));
		assertEquals("00000001", room.get("ecode"));

		// A and B count a building as level 2; A's type 5 stops at floors
		sync("/v1/api/dormitoryb/createDormItory");
		assertEquals(4, db("poistoreb").queryForObject("select dormtype from m_dormitory where code = '3300000000000000001'", Integer.class));
		assertEquals("0000000B", db("poistoreb").queryForObject("select ecode from m_dormitory where code = '3100000000000000003'", String.class));
		sync("/v1/api/dormitorya/createDormItory");
		// A writes 6 rows where the plain target wrote 8.
		assertEquals(6, db("poistorea").queryForObject("select count(*) from m_dormitory", Integer.class));
		assertEquals("0000000A", db("poistorea").queryForObject("select ecode from m_dormitory where code = '3200000000000000001'", String.class));
	}

	@Test
	void incrementalSyncTakesChangesSinceTheWatermarkAndMovesIt() throws Exception {
		param("createDormItoryAuto", "2025-01-01 00:00:00");
		sync("/v1/api/dormitory/createDormItoryAuto");
		// Only nodes changed after the watermark are written: one area, one floor and one room,
		// ordered by level.
		assertEquals(java.util.Arrays.asList("3100000000000000004", "3200000000000000002", "3300000000000000002"),
			db("poistore").queryForList("select code from m_dormitory order by levelnum, code", String.class));
		assertNotEquals("2025-01-01 00:00:00", param("createDormItoryAuto"));

		// B: only areas named in CREATE_DORMITORY_LIMIT_B; a building hangs under its campus code
		param("createDormItoryAutoB", "2025-01-01 00:00:00");
		param("CREATE_DORMITORY_LIMIT_B", "3100000000000000004");
		sync("/v1/api/dormitoryb/createDormItoryAuto");
		assertEquals("C01", db("poistoreb").queryForObject("select pcode from m_dormitory where code = '3100000000000000004'", String.class));
		// B writes three rows for this limited window.
		assertEquals(3, db("poistoreb").queryForObject("select count(*) from m_dormitory", Integer.class));
		// a second run over the same window adds nothing
		param("createDormItoryAutoB", "2025-01-01 00:00:00");
		sync("/v1/api/dormitoryb/createDormItoryAuto");
		assertEquals(3, db("poistoreb").queryForObject("select count(*) from m_dormitory", Integer.class));
		// A's watermark is reset before its own run.
		param("createDormItoryAutoA", "2025-01-01 00:00:00");

		param("CREATE_DORMITORY_LIMIT_A", "3100000000000000004");
		sync("/v1/api/dormitorya/createDormItoryAuto");
		// A writes 2 rows for the same limited area, one fewer than B.
		assertEquals(2, db("poistorea").queryForObject("select count(*) from m_dormitory", Integer.class));
		assertNotEquals("2025-01-01 00:00:00", param("createDormItoryAutoA"));
	}

	@Test
	void pageListsAndRemoveClears() throws Exception {
		sync("/v1/api/dormitory/createDormItory");
		// dormtype 3 lists two rows with page size 10, the first named 1号楼.
		mvc.perform(get("/v1/api/dormitory/page").param("dormtype", "3").param("size", "10").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data.total").value(2))
			.andExpect(jsonPath("$.data.records[0].dormname").value("1号楼"));
		// remove empties m_dormitory in poistore.
		sync("/v1/api/dormitory/remove");
		assertEquals(0, db("poistore").queryForObject("select count(*) from m_dormitory", Integer.class));
	}
}
