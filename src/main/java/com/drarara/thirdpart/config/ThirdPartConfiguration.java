/*
 * Spring configuration that registers mapper interfaces from any package matching the scan pattern
 * and supplies the secure registry bean with enforcement switched on.
 */
package com.drarara.thirdpart.config;

import org.mybatis.spring.annotation.MapperScan;
import org.springblade.core.secure.registry.SecureRegistry;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Mapper扫描配置类
 **/
@Configuration
@MapperScan("com.drarara.**.mapper.**")
public class ThirdPartConfiguration {

	/**
	 * 接口鉴权：除 blade.secure.skip-url 外的接口需携带平台令牌
	 */
	@Bean
	public SecureRegistry secureRegistry() {
		SecureRegistry secureRegistry = new SecureRegistry();
		// Explicitly switched on so this registry's token check takes effect.
		secureRegistry.setEnabled(true);
		return secureRegistry;
	}
}
