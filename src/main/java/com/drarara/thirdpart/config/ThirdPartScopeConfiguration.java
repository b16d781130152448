/*
 * Registers ThirdPartScopeInterceptor as a Spring bean named interceptor, which the container
 * creates once.
 */
package com.drarara.thirdpart.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 数据隔离配置类
 */
@Configuration
public class ThirdPartScopeConfiguration {
	@Bean
	public ThirdPartScopeInterceptor interceptor() {
			return new ThirdPartScopeInterceptor();
	}
}
