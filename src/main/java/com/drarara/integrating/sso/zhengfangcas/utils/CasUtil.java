/*
 * Works out this system's host, its base path and a domain-checked callback URL for the
 * zheng_fang_cas integration. scheme and server_name come from that config code and fall back to
 * https and the request host. getTargetUrl builds its default, the /zhengfang/redirectUrl
 * endpoint, from getBasePath.
 */
package com.drarara.integrating.sso.zhengfangcas.utils;

import cn.hutool.core.util.StrUtil;

import com.drarara.thirdpart.utils.ConfigNewUtils;
import com.drarara.thirdpart.utils.UrlFormatUtils;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.system.cache.SysCache;

public class CasUtil {

    private static final Logger log = LoggerFactory.getLogger(CasUtil.class);

    public static final String BASE_URL = "/v1/openApi/sso";

    public static final String DEF_TARGET_URI = BASE_URL + "/zhengfang/redirectUrl";

    /**
     * Holds the same path as DEF_TARGET_URI.
     */
    public static final String CAS_LOGIN = BASE_URL + "/zhengfang/redirectUrl";

    /**
     * 获取域名
     *
     * @param request
     * @return
     */
    public static String getDomain(HttpServletRequest request) {
        //先从配置中获取server_name
        String server_name = ConfigNewUtils.getValueByCodeAndKey("zheng_fang_cas", "server_name");
        //准入配置scheme，没有获取默认值https
        String scheme = ConfigNewUtils.getValueByCodeAndKey("zheng_fang_cas", "scheme");
        if (StrUtil.isBlank(scheme)) {
            scheme = "https";
        }
        //如果server_name都没配置，
        if (StrUtil.isBlank(server_name)) {
            server_name = request.getServerName();
        }
        // Unlike getBasePath, the result has no context path and no trailing slash.
        return scheme + "://" + server_name;
    }


    /**
     * 回调地址
     *
     * @param request
     * @return
     */
    public static String getTargetUrl(HttpServletRequest request) {
        String basePath = getBasePath(request);
        String targetUrl = request.getParameter("targetUrl");
        // 调用方给的地址须在本系统所在的域内(NGINX_ADDR)，否则回到默认地址
        if (StrUtil.isEmpty(targetUrl) || !UrlFormatUtils.isInSiteDomain(targetUrl, SysCache.getParamByKey("NGINX_ADDR"))) {
            return StrUtil.removeSuffix(basePath, "/") + DEF_TARGET_URI;
        }
        return targetUrl;
    }

    /**
     * 获取根路径
     *
     * @param request
     * @return
     */
    public static String getBasePath(HttpServletRequest request) {
        String scheme = ConfigNewUtils.getValueByCodeAndKey("zheng_fang_cas", "scheme");
        if (StrUtil.isBlank(scheme)) {
            scheme = "https";
        }
        String server_name = ConfigNewUtils.getValueByCodeAndKey("zheng_fang_cas", "server_name");
        //如果server_name都没配置，
        if (StrUtil.isBlank(server_name)) {
            server_name = request.getServerName();
        }
        String contextPath = request.getContextPath();
        return scheme + "://" + server_name + contextPath + "/";
    }

}
