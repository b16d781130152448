/*
 * Caches one WeChat official-account service per appId in a map whose get builds missing entries
 * from the account table. The account service is stored statically by a setter; initServices
 * reloads the whole map from the table, and lookups of newly added appIds work without it.
 */
package com.drarara.wechat.mp.config;

import com.drarara.wechat.mp.entity.WxAccount;
import com.drarara.wechat.mp.service.WxAccountService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.chanjar.weixin.mp.api.WxMpService;
import me.chanjar.weixin.mp.api.impl.WxMpServiceImpl;
import me.chanjar.weixin.mp.config.impl.WxMpDefaultConfigImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;

/**
 * 微信公众号配置
 * <p>
 * 每个公众号账户（thirdpart_wx_account 一行，按 appId）对应一个 WxMpService。
 * getMpServices().get(appId) 取不到时按表中的行构建并缓存，所以表中后加的公众号无需重启即可使用；
 * 账户新增、修改、删除后 initServices() 按表重建全部服务。
 * <p>
 * 静态方法使用注入的 WxAccountService，只能在 Spring 创建本类之后调用。
 */
@Configuration
public class WxMpConfiguration {

	private static final Logger log = LoggerFactory.getLogger(WxMpConfiguration.class);

	/**
	 * appId → 公众号服务
	 */
	private static final Map<String, WxMpService> MP_SERVICES = new MpServiceMap();

	private static WxAccountService wxAccountService;

	@Autowired
	public void setWxAccountService(WxAccountService wxAccountService) {
		WxMpConfiguration.wxAccountService = wxAccountService;
	}

	/**
	 * appId → 公众号服务；get(appId) 对没有账户的 appId 返回 null
	 */
	public static Map<String, WxMpService> getMpServices() {
		// The live map is returned, so callers' get calls trigger the lazy build.
		return MP_SERVICES;
	}

	/**
	 * 账户变更后调用：按 thirdpart_wx_account 表重建全部公众号服务
	 */
	public void initServices() {
		MP_SERVICES.clear();
		// While the map is being refilled, a get for an appId not yet reloaded falls back to the
		// lazy build, so lookups keep working.
		for (WxAccount wxAccount : wxAccountService.list()) {
			// Rows without an appId are skipped because ConcurrentHashMap rejects null keys.
			if (wxAccount.getAppId() != null) {
				MP_SERVICES.put(wxAccount.getAppId(), buildMpService(wxAccount));
			}
		}
		log.info("【微信公众号】已加载{}个公众号", MP_SERVICES.size());
	}

	private static WxMpService buildMpService(WxAccount wxAccount) {
		WxMpDefaultConfigImpl configStorage = new WxMpDefaultConfigImpl();
		configStorage.setAppId(wxAccount.getAppId());
		configStorage.setSecret(wxAccount.getSecret());
		configStorage.setToken(wxAccount.getToken());
		configStorage.setAesKey(wxAccount.getAesKey());
		WxMpService wxMpService = new WxMpServiceImpl();
		wxMpService.setWxMpConfigStorage(configStorage);
		return wxMpService;
	}

	/**
	 * 取不到的 appId 到账户表中找，找到则构建服务并放入
	 */
	private static final class MpServiceMap extends ConcurrentHashMap<String, WxMpService> {

		private static final long serialVersionUID = 1L;

		@Override
		public WxMpService get(Object key) {
			// This also covers null, which the base get would reject with an exception.
			if (!(key instanceof String)) {
				return null;
			}
			WxMpService wxMpService = super.get(key);
			// Before Spring injects the account service, only cached entries are served.
			if (wxMpService != null || wxAccountService == null) {
				return wxMpService;
			}
			WxAccount wxAccount = wxAccountService.getWxAccountByAppId((String) key);
			if (wxAccount == null) {
				return null;
			}
			WxMpService built = buildMpService(wxAccount);
			// If another thread stored a service first, that service is returned and this build is
			// dropped.
			WxMpService previous = putIfAbsent((String) key, built);
			return previous != null ? previous : built;
		}
	}

}
