/*
 * Adds the same two headers to every outgoing Feign request: an Authorization header built from a
 * configured credential, and a fixed Tenant-Id.
 */
package com.drarara.thirdpart.config;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Configuration
public class FeignConfiguration implements RequestInterceptor{
    //从配置文件读取认证信息
    @Value("${request.token.config.authorization}")
    private String authorization;
	@Override
	public void apply(RequestTemplate requestTemplate) {
		ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        // The configured value is appended unchanged after the Basic prefix, so the property must
        // already be in the form the receiving service expects.
        requestTemplate.header("Authorization",new String[]{ "Basic ".concat(authorization)});
        requestTemplate.header("Tenant-Id",new String[]{"000000"});
	}

}
