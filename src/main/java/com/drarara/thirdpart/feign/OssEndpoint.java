/*
 * Declares a Feign client that uploads one multipart file to the blade-resource service and
 * returns the stored file's details wrapped in R.
 */
package com.drarara.thirdpart.feign;

import feign.codec.Encoder;
import feign.form.spring.SpringFormEncoder;

import org.springblade.core.oss.model.BladeFile;
import org.springblade.core.tool.api.R;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.context.annotation.Bean;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.multipart.MultipartFile;

/**
 * feign接口类
 */
@FeignClient(
	value = "blade-resource",
	contextId = "ossEndpoint",
	configuration = OssEndpoint.MultipartSupportConfig.class
)
public interface OssEndpoint {


	/**
	 * 上传文件
	 *
	 * @param file
	 * @return
	 */
	@PostMapping(value = "/oss/endpoint/put-file", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
	R<BladeFile> putFile(@RequestPart(value = "file") MultipartFile file);


	/**
	 * Named in the annotation, this class supplies a SpringFormEncoder so the MultipartFile is
	 * written as a multipart/form-data part called file.
	 */
	class MultipartSupportConfig {

		@Bean
		public Encoder feignFormEncoder() {
			return new SpringFormEncoder();
		}
	}
}
