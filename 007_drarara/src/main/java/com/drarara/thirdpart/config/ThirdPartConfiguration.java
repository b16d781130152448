package com.drarara.thirdpart.config;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.context.annotation.Configuration;

/**
 * Mapper扫描配置类
 **/
@Configuration
@MapperScan("com.drarara.**.mapper.**")
public class ThirdPartConfiguration {
}
