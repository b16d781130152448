/*
 * Redirects a caller to a Base64-encoded target page, appending the caller's token and a timestamp
 * to its query string. proxyToken takes the token from the first non-blank of the X-Id-Token
 * header, the userToken header and the token parameter, decodes the target, then allows the
 * redirect only when getPartAfterFirstDot and isTargetInDomain show the target's host lies in the
 * domain taken from the NGINX_ADDR system parameter. Each rejection is written as a JSON body with
 * code 401 and a message, then the method returns early. Both helpers are static and stateless.
 */
package com.drarara.thirdpart.controller;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.tool.utils.Base64Util;
import org.springblade.system.cache.SysCache;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 第三方平台基于本平台的系统标签进行页面跳转
 * /proxy/token?targetUrl=目标url（Base64编码）
 */

@Controller
@RequestMapping("/proxy")
public class TokenProxyController {
    private static final Logger log = LoggerFactory.getLogger(TokenProxyController.class);
    @GetMapping("/token")
    public void proxyToken(HttpServletRequest request, HttpServletResponse response, String targetUrl) {
        log.info("targetUrl======" + targetUrl);
        // Headers are tried before the query parameter; the first non-blank value wins.
        String token = request.getHeader("X-Id-Token");
        if (StrUtil.isBlank(token)) {
            token = request.getHeader("userToken");
            if (StrUtil.isBlank(token)) {
                token = request.getParameter("token");
            }
        }
        if (StrUtil.isBlank(token)) {
            JSONObject res = new JSONObject();
            res.put("code", 401);
            res.put("message", "无法获取到Token，请联系管理员");
            response.setCharacterEncoding("UTF-8");
            response.setHeader("Content-type", "application/json;charset=UTF-8");
            // The HTTP status stays 200, so callers must read the code field in the body to detect
            // the rejection.
            response.setStatus(200);
            try {
                response.getWriter().write(res.toJSONString());
            } catch (IOException e) {
                log.error(e.getMessage());
            }
            return;
        }
        String url = null;
        String decodedTargetUrl = null;
        try {
            // A decoding failure is only logged and leaves decodedTargetUrl null, which the domain
            // check below then rejects.
            decodedTargetUrl = StrUtil.isBlank(targetUrl) ? null : Base64Util.decode(targetUrl);
        } catch (IllegalArgumentException e) {
            log.error(e.getMessage());
        }
        String nginxAddr = SysCache.getParamByKey("NGINX_ADDR");
        log.info("NGINX_ADDR======" + nginxAddr);
        log.info("targetUrl======" + decodedTargetUrl);
        // 目标地址须属于NGINX_ADDR所在域
        if (!isTargetInDomain(decodedTargetUrl, getPartAfterFirstDot(nginxAddr))) {
            JSONObject res = new JSONObject();
            res.put("code", 401);
            res.put("message", "targetUrl不合法!");
            response.setCharacterEncoding("UTF-8");
            response.setHeader("Content-type", "application/json;charset=UTF-8");
            response.setStatus(200);
            try {
                response.getWriter().write(res.toJSONString());
            } catch (IOException e) {
                log.error(e.getMessage());
            }
            return;
        }
        if (decodedTargetUrl.contains("?")) {
            url = decodedTargetUrl + "&t=" + DateUtil.currentSeconds() + "&token=" + token;
        } else {
            url = decodedTargetUrl + "?t=" + DateUtil.currentSeconds() + "&token=" + token;
        }
        try {
            log.info("重定向地址======" + decodedTargetUrl);
            response.sendRedirect(url);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only for an absolute http or https URI whose host equals the expected domain or
     * is a subdomain of it; unparsable, relative or host-less targets all return false.
     */
    private static boolean isTargetInDomain(String target, String domain) {
        if (StrUtil.isBlank(target) || StrUtil.isBlank(domain)) {
            return false;
        }
        URI uri;
        try {
            uri = new URI(target.trim());
        } catch (URISyntaxException e) {
            return false;
        }
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null
                || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
            return false;
        }
        String expected = domain.trim().toLowerCase(Locale.ROOT);
        int schemeEnd = expected.indexOf("://");
        if (schemeEnd != -1) {
            expected = expected.substring(schemeEnd + 3);
        }
        int slash = expected.indexOf('/');
        if (slash != -1) {
            expected = expected.substring(0, slash);
        }
        if (expected.isEmpty()) {
            return false;
        }
        String actual = host.toLowerCase(Locale.ROOT);
        // A port is compared only when the expected domain names one, and a target without an
        // explicit port then keeps its bare host and cannot match "example.com:8080".
        if (expected.contains(":")) {
            actual = uri.getPort() != -1 ? actual + ":" + uri.getPort() : actual;
        }
        // The leading dot makes "a.example.com" match "example.com" while "notexample.com" does
        // not.
        return actual.equals(expected) || actual.endsWith("." + expected);
    }

    private static String getPartAfterFirstDot(String host) {
        int firstDotIndex = host.indexOf('.');
        if (firstDotIndex != -1) {
            if (host.endsWith("/")) {
                return host.substring(firstDotIndex + 1, host.length() - 1);
            } else {
                return host.substring(firstDotIndex + 1);
            }
        } else {
            return host;
        }
    }
}
