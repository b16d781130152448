package com.drarara.thirdpart.config;

import cn.hutool.core.io.IoUtil;

import feign.RequestInterceptor;
import feign.RequestTemplate;
import feign.Response;
import feign.codec.ErrorDecoder;

import java.io.IOException;
import java.nio.charset.Charset;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 *  FeignClient注解的configuration属性的配置文件
 *  该配置为请求添加认证与租户Header
 */
public class FeignConfiguration implements RequestInterceptor {

	@Value("${request.token.config.authorization}")
	private String authorization;

	@Bean
	public ErrorDecoder errorDecoder() {
		return new AuthErrorDecoder();
	}

	/**
	 * Turns an error response into a RuntimeException whose message is the raw body text, so the
	 * fallback factory can parse it as JSON. If reading the body fails, the read error is wrapped instead.
	 */
	public class AuthErrorDecoder implements ErrorDecoder {
		public Exception decode(String methodKey, Response response) {
			Exception exception = null;
			try {
				// The body is read with the platform default charset.
				String json = IoUtil.read(response.body().asReader(Charset.defaultCharset()));
				exception= new RuntimeException(json);
			} catch (IOException e) {
				e.printStackTrace();
				exception = new RuntimeException(e);
			}
			return exception;
		}
	}

	@Override
	public void apply(RequestTemplate requestTemplate) {
		ServletRequestAttributes attributes = (ServletRequestAttributes)RequestContextHolder.getRequestAttributes();
		// Every client using this configuration sends the configured client credentials and tenant.
		// They are not copied from the incoming request.
		requestTemplate.header("Authorization", "Basic ".concat(authorization));
		requestTemplate.header("Tenant-Id","000000");
	}

}
