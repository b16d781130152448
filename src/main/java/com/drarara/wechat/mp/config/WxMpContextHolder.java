/*
 * Holds the appid of the official account in use for the current thread, through static set, get
 * and clear methods; the TransmittableThreadLocal also passes the value to child threads.
 */
package com.drarara.wechat.mp.config;

import com.alibaba.ttl.TransmittableThreadLocal;

/**
 * <p>
 * 微信公众号配置容器
 * </p>
 */
public final class WxMpContextHolder {


  /**
   * 线程本地变量
   *
   * TransmittableThreadLocal解决子线程无法继承的问题
   */
  private final static ThreadLocal<String> THREAD_LOCAL_APPID = new TransmittableThreadLocal<>();


  /**
   * 设置appid
   */
  public static void setAppId(String appid) {
    THREAD_LOCAL_APPID.set(appid);
  }

  /**
   * 获取appid
   */
  public static String getAppId() {
    return THREAD_LOCAL_APPID.get();
  }


  /**
   * 清空缓存
   */
  public static void clear() {
    // Call this after use, or a reused pooled thread keeps the previous appid.
    THREAD_LOCAL_APPID.remove();
  }

  private WxMpContextHolder() {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }

}
