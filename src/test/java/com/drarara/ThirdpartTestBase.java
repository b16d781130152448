package com.drarara;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.Keys;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Starts the real application context, on port 18105, against the MariaDB, Redis and stand-ins
 * that stubs/start brings up.
 */
@SpringBootTest(classes = ThirdpartApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = {
	"server.port=18105",
	// what BladeApplication.run sets for "drarara-thirdpart" in the dev profile
	"spring.application.name=drarara-thirdpart", "spring.profiles.active=dev", "blade.env=dev", "blade.name=drarara-thirdpart",
	"blade.is-local=true", "blade.dev-mode=true", "knife4j.enable=true", "knife4j.production=false",
	"spring.mvc.pathmatch.matching-strategy=ANT_PATH_MATCHER"})
@AutoConfigureMockMvc
public abstract class ThirdpartTestBase {

	public static final String AUTH_HEADER = "Blade-Auth";

	@Autowired
	protected MockMvc mvc;

	@Value("${blade.token.sign-key}")
	private String signKey;

	/**
	 * An administrator's platform token, signed as SpringBlade signs its own.
	 */
	protected String adminToken() {
		return "bearer " + Jwts.builder().setHeaderParam("typ", "JWT")
			.claim("tenant_id", "000000").claim("user_id", "1123598821738675201").claim("dept_id", "1123598813738675201")
			.claim("role_id", "1123598816738675201").claim("account", "admin").claim("user_name", "admin")
			.claim("role_name", "administrator").claim("client_id", "saber")
			.setExpiration(new Date(System.currentTimeMillis() + 3600_000L))
			.signWith(Keys.hmacShaKeyFor(signKey.getBytes(StandardCharsets.UTF_8)), SignatureAlgorithm.HS256)
			.compact();
	}
}
