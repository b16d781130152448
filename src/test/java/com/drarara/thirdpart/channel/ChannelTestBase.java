package com.drarara.thirdpart.channel;

import com.drarara.ThirdpartTestBase;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * What the message-channel tests share: the channel tables and the Redis caches they clear, the
 * dispatch of one received message, and a column of a channel row.
 */
abstract class ChannelTestBase extends ThirdpartTestBase {

	@Autowired
	protected JdbcTemplate jdbcTemplate;

	@Autowired
	protected RedisTemplate<String, Object> redisTemplate;

	/** one received message for personNo through sendType, then the dispatch that sends the pending rows */
	protected void dispatch(String sendType, String personNo) throws Exception {
		mvc.perform(post("/v1/api/message/sendMessageOne").header(AUTH_HEADER, adminToken()).contentType(MediaType.APPLICATION_JSON)
				.content("{\"name\":\"教务\",\"title\":\"考试通知\",\"content\":\"明天考试\",\"mobileUrl\":\"https://app.school.test/exam\",\"personNo\":\""
					+ personNo + "\",\"sendType\":\"" + sendType + "\"}"))
			.andExpect(jsonPath("$.success").value(true));
		mvc.perform(get("/v1/api/message/sendMessage").header(AUTH_HEADER, adminToken())).andExpect(jsonPath("$.success").value(true));
	}

	protected String column(String column, String table, String personNo) {
		return jdbcTemplate.queryForObject("select " + column + " from " + table + " where person_no = ?", String.class, personNo);
	}
}
