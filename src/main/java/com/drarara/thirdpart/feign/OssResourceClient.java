/*
 * Declares a Feign client for the blade-resource service that uploads a multipart file or removes
 * files by name. Its nested configuration supplies a form encoder and full request logging, and
 * implements RequestInterceptor to add a Blade-Auth bearer header built from the admin token,
 * fetched anew for each request.
 */
package com.drarara.thirdpart.feign;

import com.drarara.thirdpart.utils.GetSysUserAcessToken;

import feign.Logger;
import feign.RequestInterceptor;
import feign.RequestTemplate;
import feign.codec.Encoder;
import feign.form.spring.SpringFormEncoder;

import org.springblade.core.oss.model.BladeFile;
import org.springblade.core.tool.api.R;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.context.annotation.Bean;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.multipart.MultipartFile;

@FeignClient(
	value = "blade-resource",
	contextId = "ossResourceClient",
	configuration = OssResourceClient.FeignMultipartSupportConfig.class
)
public interface OssResourceClient {

	String API_PREFIX = "/oss/endpoint";
	String PUT_FILE = API_PREFIX + "/put-file";
	/**
	 * Removal sends filesName as a plain request parameter, not a multipart body.
	 */
	String REMOVE_FILES = API_PREFIX + "/remove-file";

	/**
	 * 上传文件
	 *
	 * @param file 文件
	 * @return BladeFile
	 */
	@PostMapping(value = PUT_FILE, consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
	R<BladeFile> putFile(@RequestPart(value = "file") MultipartFile file);

	/**
	 * 删除文件
	 *
	 * @param filesName 文件
	 * @return
	 */
	@PostMapping(REMOVE_FILES)
	R removeFile(@RequestParam String filesName);


	class FeignMultipartSupportConfig implements RequestInterceptor {

		@Bean
		public Encoder multipartFormEncoder() {
			return new SpringFormEncoder();
		}

		@Bean
		public Logger.Level multipartLoggerLevel() {
			// FULL makes Feign log headers, bodies and metadata of requests and responses once the
			// client's logger is at debug level.
			return Logger.Level.FULL;
		}

		@Override
		public void apply(RequestTemplate requestTemplate) {
			// The admin token is looked up on every request; if getTokenInfo returns null, this
			// line throws before the request is sent.
			String authorization = "bearer ".concat(GetSysUserAcessToken.getTokenInfo("admin").getToken());
			// The header name is Blade-Auth rather than Authorization, and the value uses the
			// lower-case "bearer " prefix.
			requestTemplate.header("Blade-Auth", authorization);
		}
	}
}
