/*
 * Holds the cache name, key prefix and key string constants for WeChat configuration caching.
 */
package com.drarara.wechat.constants;

/**
 * @ClassName: 微信配置缓存类
 */
public interface WechatCacheConstant {


    String CP_CACHE_NAME = "wechat";
    
    /**
     * 缓存的key
     * 
     */
    String CP_CACHE_PREFIX = "cp";

    String CP_CACHE_KEY = "params";
    
}
