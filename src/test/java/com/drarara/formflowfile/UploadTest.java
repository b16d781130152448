/*
 * Exercises the form-flow file routes end to end through MockMvc with an admin token, checking
 * each result both in the JSON answer and directly in the thirdpart_formflow_file table through
 * JdbcTemplate. The file helper builds a multipart part, and upload posts it with a fixed appId
 * and allowed-type list, answering the new row's id that later requests and SQL lookups key on.
 * Stored objects are fetched over HTTP with call, using the row's path column, so a delete is
 * confirmed both by the missing row and by the store's answer for that link. The admin test works
 * under its own appId and clears those rows first, so repeated runs see exactly one record.
 */
package com.drarara.formflowfile;

import com.drarara.ThirdpartTestBase;
import com.jayway.jsonpath.JsonPath;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;

import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * Form-flow file upload, download and view, delete through the blade-resource
 * stand-in (stubs/FaceServer.java), and the /formflowfile admin.
 */
class UploadTest extends ThirdpartTestBase {

	/**
	 * Base path shared by the upload, images, download, view-img and delete routes below.
	 */
	static final String ROOT = "/api/v1/file/service/file-upload";

	@Autowired
	private JdbcTemplate jdbcTemplate;

	/**
	 * Every part goes under the field name "file" as text/plain; encoding the text as UTF-8 is
	 * what lets later assertions decode downloaded bytes as UTF-8 and compare them with the
	 * original Chinese text.
	 */
	private MockMultipartFile file(String name, String text) {
		return new MockMultipartFile("file", name, "text/plain", text.getBytes(StandardCharsets.UTF_8));
	}

	/** uploads through /upload and answers the new row's id */
	private String upload(String name, String text) throws Exception {
		// fileType "txt,pdf" is sent as the allowed extension list, so a .txt name passes here
		// while the run.sh upload in the refusal test is rejected; the code is compared as the
		// string "200".
		String answer = mvc.perform(multipart(ROOT + "/upload").file(file(name, text)).param("appId", "flow-app-1").param("fileType", "txt,pdf")
				.header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.code").value("200")).andReturn().getResponse().getContentAsString();
		// The id is read as a String because it is passed back both as a request param and as a
		// SQL argument.
		return JsonPath.read(answer, "$.data.id");
	}

	@Test
	void filesAreStoredServedAndDeleted() throws Exception {
		// The images route answers a link in $.data.link; reading that link back proves the bytes
		// were stored, not only recorded.
		String image = mvc.perform(multipart(ROOT + "/images").file(file("a.png", "image bytes")).header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.success").value(true)).andReturn().getResponse().getContentAsString();
		assertEquals("image bytes", call("GET", JsonPath.read(image, "$.data.link")));

		String id = upload("请假单.txt", "请假三天");
		// The object's public link is taken from the row's path column, since the upload answer is
		// only read for its id.
		String link = jdbcTemplate.queryForObject("select path from thirdpart_formflow_file where id = ?", String.class, id);
		assertEquals("请假三天", call("GET", link));
		byte[] downloaded = mvc.perform(get(ROOT + "/download").param("id", id).header(AUTH_HEADER, adminToken()))
			.andReturn().getResponse().getContentAsByteArray();
		assertEquals("请假三天", new String(downloaded, StandardCharsets.UTF_8));
		// view-img answers with a redirect rather than the bytes, so its redirected URL must equal
		// the stored path.
		assertEquals(link, mvc.perform(get(ROOT + "/view-img").param("id", id).header(AUTH_HEADER, adminToken()))
			.andReturn().getResponse().getRedirectedUrl());

		// A successful delete reports under $.message, while the refusals in the next test report
		// under $.msg.
		mvc.perform(delete(ROOT + "/delete").param("id", id).header(AUTH_HEADER, adminToken())).andExpect(jsonPath("$.message").value("删除成功"));
		assertEquals(0, jdbcTemplate.queryForObject("select count(*) from thirdpart_formflow_file where id = ?", Integer.class, id));
		// The same link now answers the not-found text, so the object left the store as well as
		// the table.
		assertTrue(call("GET", link).contains("文件不存在"));
	}

	@Test
	void refusedTypesAndLostObjectsAreReported() throws Exception {
		// The .sh extension is not in "txt,pdf", so the upload is refused with the format message
		// before any row is kept.
		mvc.perform(multipart(ROOT + "/upload").file(file("run.sh", "x")).param("appId", "flow-app-1").param("fileType", "txt,pdf")
				.header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.msg").value("格式不允许"));
		// The test expects no row with id "1", so delete answers that there is no such file.
		mvc.perform(delete(ROOT + "/delete").param("id", "1").header(AUTH_HEADER, adminToken())).andExpect(jsonPath("$.msg").value("没有此文件"));
		// a record whose object the store no longer holds
		String id = upload("b.txt", "b");
		// Pointing file_name at an object that was never stored makes the store-side delete fail
		// while the row still exists.
		jdbcTemplate.update("update thirdpart_formflow_file set file_name = 'upload/gone.txt' where id = ?", id);
		mvc.perform(delete(ROOT + "/delete").param("id", id).header(AUTH_HEADER, adminToken())).andExpect(jsonPath("$.message").value("删除失败"));
		// The count stays 1: a failed store delete leaves the record in the table.
		assertEquals(1, jdbcTemplate.queryForObject("select count(*) from thirdpart_formflow_file where id = ?", Integer.class, id));
	}

	@Test
	void formflowFileAdminKeepsRecords() throws Exception {
		// Clearing the flow-admin rows first is what lets detail look up by appId and page expect
		// a total of 1 on every run.
		jdbcTemplate.update("delete from thirdpart_formflow_file where app_id = ?", "flow-admin");
		mvc.perform(post("/formflowfile/save").header(AUTH_HEADER, adminToken()).contentType(MediaType.APPLICATION_JSON)
				.content("{\"appId\":\"flow-admin\",\"oldName\":\"成绩单.pdf\",\"fileName\":\"upload/x.pdf\",\"path\":\"http://files/x.pdf\"}"))
			.andExpect(jsonPath("$.success").value(true));
		String id = JsonPath.read(mvc.perform(get("/formflowfile/detail").param("appId", "flow-admin").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data.oldName").value("成绩单.pdf")).andReturn().getResponse().getContentAsString(), "$.data.id");
		// update sends only id and uploader; the list below shows that uploader on the saved row.
		mvc.perform(post("/formflowfile/update").header(AUTH_HEADER, adminToken()).contentType(MediaType.APPLICATION_JSON)
				.content("{\"id\":\"" + id + "\",\"uploader\":\"教务处\"}"))
			.andExpect(jsonPath("$.success").value(true));
		mvc.perform(get("/formflowfile/list").param("appId", "flow-admin").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data.records[0].uploader").value("教务处"));
		// oldName is given only as the leading part of the saved name, and page still finds that
		// single record.
		mvc.perform(get("/formflowfile/page").param("appId", "flow-admin").param("oldName", "成绩").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data.total").value(1)).andExpect(jsonPath("$.data.records[0].id").value(id));
		// remove takes ids as a request param rather than JSON; the list afterwards reports a
		// total of 0.
		mvc.perform(post("/formflowfile/remove").param("ids", id).header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.success").value(true));
		mvc.perform(get("/formflowfile/list").param("appId", "flow-admin").header(AUTH_HEADER, adminToken()))
			.andExpect(jsonPath("$.data.total").value(0));
	}
}
