/*
 * Builds one WeChat Work service per agentId from enabled config rows on first use and caches it,
 * reading the rows through a service that is stored in a static field. getCpService(agentId)
 * returns the cached service or builds one from the row; the no-argument form picks the enabled
 * row with the lowest id and goes through the same path. initServices only empties the cache.
 */
package com.drarara.wechat.cp.config;

import com.drarara.wechat.cp.entity.CpConfig;
import com.drarara.wechat.cp.service.ICpConfigService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.chanjar.weixin.cp.api.WxCpService;
import me.chanjar.weixin.cp.api.impl.WxCpServiceImpl;
import me.chanjar.weixin.cp.config.impl.WxCpDefaultConfigImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;

/**
 * 企业微信配置
 * <p>
 * 每个启用的应用配置（thirdpart_cp_config 一行，按 agentId）对应一个 WxCpService。
 * 服务在第一次用到时按表中的行构建并缓存，所以表中后加的应用无需重启即可使用；
 * 配置保存、修改或删除后 initServices() 清空缓存，下次使用时按新配置重建。
 * <p>
 * 静态方法使用注入的 ICpConfigService，只能在 Spring 创建本类之后调用。
 */
@Configuration
public class WxCpConfiguration {

	private static final Logger log = LoggerFactory.getLogger(WxCpConfiguration.class);

	/**
	 * agentId → 企业微信服务
	 */
	private static final Map<Integer, WxCpService> CP_SERVICES = new ConcurrentHashMap<>();

	/**
	 * This field is static so the static lookups can use it; it stays null until Spring calls the
	 * setter below.
	 */
	private static ICpConfigService cpConfigService;

	@Autowired
	public void setCpConfigService(ICpConfigService cpConfigService) {
		WxCpConfiguration.cpConfigService = cpConfigService;
	}

	/**
	 * 按应用ID取企业微信服务
	 *
	 * @param agentId 应用ID
	 * @return 服务；没有该应用的启用配置时返回 null
	 */
	public static WxCpService getCpService(Integer agentId) {
		if (agentId == null) {
			return null;
		}
		WxCpService cpService = CP_SERVICES.get(agentId);
		if (cpService != null) {
			return cpService;
		}
		// The query runs outside computeIfAbsent, so the map is not locked while the database is
		// read; two concurrent misses may both query, but only one built service is kept.
		CpConfig cpConfig = cpConfigService.getByAgentId(agentId);
		if (cpConfig == null) {
			log.warn("【企业微信】agentId={} 没有启用的应用配置", agentId);
			return null;
		}
		return CP_SERVICES.computeIfAbsent(agentId, key -> buildCpService(cpConfig));
	}

	/**
	 * 默认的企业微信服务：第一条启用的应用配置（只配一个应用时即该应用）
	 *
	 * @return 服务；没有启用的配置时返回 null
	 */
	public static WxCpService getCpService() {
		// "limit 1" is appended as raw SQL text.
		CpConfig cpConfig = cpConfigService.lambdaQuery().eq(CpConfig::getEnabled, 1)
			.orderByAsc(CpConfig::getId).last("limit 1").one();
		return cpConfig == null ? null : getCpService(cpConfig.getAgentId());
	}

	/**
	 * 配置变更后调用：清空已构建的服务，下次使用时按表中的配置重建
	 */
	public void initServices() {
		// Nothing is rebuilt here; until this runs, cached services stay in use, including those
		// for rows that have since been disabled.
		CP_SERVICES.clear();
	}

	private static WxCpService buildCpService(CpConfig cpConfig) {
		WxCpDefaultConfigImpl configStorage = new WxCpDefaultConfigImpl();
		configStorage.setCorpId(cpConfig.getCorpId());
		configStorage.setCorpSecret(cpConfig.getSecret());
		configStorage.setAgentId(cpConfig.getAgentId());
		configStorage.setToken(cpConfig.getToken());
		configStorage.setAesKey(cpConfig.getAesKey());
		WxCpService cpService = new WxCpServiceImpl();
		cpService.setWxCpConfigStorage(configStorage);
		return cpService;
	}

}
