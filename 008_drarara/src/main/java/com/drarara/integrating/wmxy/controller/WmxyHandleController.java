/*
 * Runs a login callback from an external campus platform: it swaps the callback code for a
 * platform access token, reads the platform user and maps that user to a local account. It then
 * sends the browser to a target application with a local token appended. Both redirect handlers
 * follow the same order: configuration check, application code parsed from repair_app_url, token
 * exchange, user lookup, account resolution, local token, then a target check through
 * isUnderAppAddr. Every setting is read from the "wmxy" entry of ConfigNewUtils. Error pages are
 * built under the APP_ADDR parameter. The remaining endpoints send messages with the same
 * configuration and hand account binding to the user service.
 */
package com.drarara.integrating.wmxy.controller;

import cn.hutool.core.lang.UUID;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.drarara.integrating.wmxy.service.IWanxiaoUserService;
import com.drarara.integrating.wmxy.utils.WanXiaoMessageUtils;
import com.drarara.integrating.wmxy.utils.WanXiaoTokenUtils;
import com.drarara.thirdpart.utils.ConfigNewUtils;
import com.drarara.thirdpart.utils.GetSysUserAcessToken;
import com.drarara.thirdpart.utils.PoaUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.secure.TokenInfo;
import org.springblade.core.tool.api.R;
import org.springblade.core.tool.utils.UrlUtil;
import org.springblade.system.cache.SysCache;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping({"/v1/openApi/wmxy"})
@Api(value = "完美校园", tags = "完美校园API")
public class WmxyHandleController {
   private static final Logger log = LoggerFactory.getLogger(WmxyHandleController.class);
   // Set both by field injection and by the constructor; it resolves an openid to a local account
   // when the platform gives no outid, and performs binding.
   @Autowired
   IWanxiaoUserService wanxiaoUserService;
   
	// Handles the default callback for the application named in repair_app_url; every outcome is a
	// redirect, except a rejected target, which gets a JSON body.
	@GetMapping(value = "/redirect")
   @ApiLog("完美校园对接，登录接口")
   @ApiOperationSupport(order = 1)
   @ApiOperation(value = "完美校园对接", notes = "完美校园回调地址")
   public void redirect(HttpServletRequest request, HttpServletResponse response) throws IOException {
	   // Error paths below have no leading slash and are appended directly to this value, while
	   // the bind path starts with "/".
	   String appAddr = SysCache.getParamByKey("APP_ADDR");
      JSONObject wmxy = ConfigNewUtils.getJsonObjectByCode("wmxy");
      if (wmxy == null) {   
			String path = StrUtil.format("pages/general/login/error?title={}&text={}",
					URLEncoder.encode("提示信息", "UTF-8"), URLEncoder.encode("请检查第三方配置完美校园是否开启！", "UTF-8"));
			response.sendRedirect(appAddr + path);
			return;
      }   
      
      String repairAppUrl = wmxy.getStr("repair_app_url");
      String clientId = wmxy.getStr("client_id");
      String clientSecret = wmxy.getStr("client_secret");

      String redirectUri = wmxy.getStr("redirect_url");
      // hasBlank is true if any one of the four values is null or blank, so a partial
      // configuration stops here.
      if (StrUtil.hasBlank(new CharSequence[]{repairAppUrl, clientId, clientSecret, redirectUri})) {   
			String path = StrUtil.format("pages/general/login/error?title={}&text={}",
					URLEncoder.encode("提示信息", "UTF-8"), URLEncoder.encode("请检查第三方服务完美校园配置内容是否正确！", "UTF-8"));
			response.sendRedirect(appAddr + path);
			return;
      }   
      // the application code is the first query value of repair_app_url
      String[] ss = repairAppUrl.split("=");
      String sysCode = null;
      if (ss != null && ss.length > 1 && ss[1] != null) {  
         sysCode = ss[1].split("&")[0].toString();
         String code = request.getParameter("code");
         String state = request.getParameter("state");
         if (StrUtil.isNotBlank(state)) {  
            String s = redirectUri.contains("?") ? "&" : "?";
            redirectUri = redirectUri + s + "state=" + UrlUtil.encode(state);
         }   

         log.info("code={}", code);
         log.info("state={}", state);
         if (StrUtil.isBlank(code)) {
 			String path = StrUtil.format("pages/general/login/error?title={}&text={}",
 					URLEncoder.encode("提示信息", "UTF-8"), URLEncoder.encode("未获取到完美校园回调参数code！", "UTF-8"));
 			response.sendRedirect(appAddr + path);
 			return;
         }   
         // The code, client credentials and the adjusted redirect_uri are exchanged for a platform
         // token; a blank result ends the flow with an error page.
         String accessTokenByCode = WanXiaoTokenUtils.getAccessTokenByCode(code, clientId, clientSecret, redirectUri);
         if (StrUtil.isBlank(accessTokenByCode)) {   
 			String path = StrUtil.format("pages/general/login/error?title={}&text={}",
 					URLEncoder.encode("提示信息", "UTF-8"), URLEncoder.encode("获取完美校园用户token失败！", "UTF-8"));
 			response.sendRedirect(appAddr + path);
 			return;
         }   
         JSONObject jsonObject = WanXiaoTokenUtils.getUserByAccessToken(accessTokenByCode);
         // An empty user object is treated as a failed lookup.
         if (jsonObject.isEmpty()) {   
 			String path = StrUtil.format("pages/general/login/error?title={}&text={}",
 					URLEncoder.encode("提示信息", "UTF-8"), URLEncoder.encode("获取用户信息失败！", "UTF-8"));
 			response.sendRedirect(appAddr + path);
 			return;
         }   
         String outid = jsonObject.getStr("outid");
         String schoolid = jsonObject.getStr("school_id");
         String openid = jsonObject.getStr("openid");
         log.info("outid={}, schoolid={}, openid={}", new Object[]{outid, schoolid, openid});
         // Without an outid the openid is looked up locally; if no account is linked, the user
         // goes to the bind page carrying the openid and this application's code, and binding is
         // done through the bind endpoint.
         if (StrUtil.isBlank(outid)) {   
            String account = this.wanxiaoUserService.getAccount(openid);
            if (StrUtil.isBlank(account)) {   
   	            String path = "/pages/general/login/bind?openid=" + UrlUtil.encode(openid, "UTF-8") +
   	                  "&code=" + sysCode;
   	              response.sendRedirect(appAddr + path);
   	              return;
            }   
            outid = account;
         }   
         // The code and account are stored before the local token is checked, so this happens even
         // when the account is then rejected.
         WanXiaoTokenUtils.saveAccountToken(code, outid);
         TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfo(outid);
         // A blank local token means the account does not exist in this system, and the error text
         // names it.
         if (StrUtil.isBlank(tokenInfo.getToken())) {   
 			String path = StrUtil.format("pages/general/login/error?title={}&text={}",
 					URLEncoder.encode("提示信息", "UTF-8"), URLEncoder.encode(String.format("用户%s在本系统中不存在", new Object[]{outid}), "UTF-8"));
 			response.sendRedirect(appAddr + path);
 			return;
         }   
         WanXiaoTokenUtils.saveSchoolIdAndOutid(schoolid, outid);
         String url = repairAppUrl;
         log.info("此时的的state======" + state);
         // A non-blank state replaces repair_app_url as the base of the target.
         if (StrUtil.isNotBlank(state)) {
            url = state;
         }   
         // The token is appended with no separator, so the base has to end where the token value
         // begins, e.g. "...?token=".
         url = url.concat(tokenInfo.getToken());
         // The token is masked in the log, so only the target shape is recorded.
         log.info("要跳转的targetUrl======" + StrUtil.replace(url, tokenInfo.getToken(), "***"));
         log.info("APP_ADDR======" + appAddr);

         // A target outside APP_ADDR gets no redirect; the reply is HTTP 200 with a JSON body
         // whose code field is 401.
         if (!isUnderAppAddr(url, appAddr)) {   
            JSONObject res = new JSONObject();   
            res.put("code", 401);
            res.put("message", "targetUrl不合法!");
            response.setCharacterEncoding("UTF-8");
            response.setHeader("Content-type", "application/json;charset=UTF-8");
            response.setStatus(200);
            try {   
               response.getWriter().write(JSONUtil.toJsonStr(res));
            } catch (IOException e) {   
               log.error(e.getMessage());
            }   
            return;
         }   
         response.sendRedirect(url);
         return; 
      }
		// Reached when repair_app_url has no "=" or nothing after the first one.
		String path = StrUtil.format("pages/general/login/error?title={}&text={}",
				URLEncoder.encode("提示信息", "UTF-8"),  URLEncoder.encode("未获取要到跳转的应用code！", "UTF-8"));
		response.sendRedirect(appAddr + path);
      return; 
   }   

	// Same flow as redirect, but the path segment picks the application: "stuwork" switches the
	// app URL, client id and secret to their _stuwork keys, while redirect_url is always the
	// shared one.
	@GetMapping(value = "/redirect/{sysCode}")
   @ApiLog("完美校园对接，登录接口")
   @ApiOperationSupport(order = 1)
   @ApiOperation(value = "完美校园对接", notes = "完美校园回调地址")
   public void redirectSystem(HttpServletRequest request, HttpServletResponse response, @PathVariable("sysCode") String sysCode)
         throws IOException {   
		String appAddr = SysCache.getParamByKey("APP_ADDR");
      JSONObject wmxy = ConfigNewUtils.getJsonObjectByCode("wmxy");   
      if (wmxy == null) {   
			String path = StrUtil.format("pages/general/login/error?title={}&text={}",
					URLEncoder.encode("提示信息", "UTF-8"), URLEncoder.encode("请检查第三方配置完美校园是否开启！", "UTF-8"));
			response.sendRedirect(appAddr + path);
			return;
      }   
      String repairAppUrl = wmxy.getStr("repair_app_url");
      String clientId = wmxy.getStr("client_id");
      String clientSecret = wmxy.getStr("client_secret");
      String redirectUri = wmxy.getStr("redirect_url");
      if ("stuwork".equals(sysCode)) {   
         repairAppUrl = wmxy.getStr("repair_app_url_stuwork");
         clientId = wmxy.getStr("client_id_stuwork");
         clientSecret = wmxy.getStr("client_secret_stuwork");
      }   
      if (StrUtil.hasBlank(new CharSequence[]{repairAppUrl, clientId, clientSecret, redirectUri})) {   
			String path = StrUtil.format("pages/general/login/error?title={}&text={}",
					URLEncoder.encode("提示信息", "UTF-8"), URLEncoder.encode("请检查第三方服务完美校园配置内容是否正确！", "UTF-8"));
			response.sendRedirect(appAddr + path);
			return;
      }   
      
      // The code parsed here is the one embedded in the configured URL; it is swapped for the path
      // segment when the target is built.
      String[] ss = repairAppUrl.split("=");
      String systemCode = null;
      if (ss != null && ss.length > 1 && ss[1] != null) {   
         systemCode = ss[1].split("&")[0].toString();
         String code = request.getParameter("code");
         String state = request.getParameter("state");
        if (StrUtil.isNotBlank(state)) {  
           String s = redirectUri.contains("?") ? "&" : "?";
           redirectUri = redirectUri + s + "state=" + UrlUtil.encode(state);
        }   

         log.info("code={}", code);
         if (StrUtil.isBlank(code)) {   
 			String path = StrUtil.format("pages/general/login/error?title={}&text={}",
 					URLEncoder.encode("提示信息", "UTF-8"), URLEncoder.encode("未获取到完美校园回调参数code！", "UTF-8"));
 			response.sendRedirect(appAddr + path);
 			return;
         }   
         String accessTokenByCode = WanXiaoTokenUtils.getAccessTokenByCode(code, clientId, clientSecret, redirectUri);
         if (StrUtil.isBlank(accessTokenByCode)) {   
 			String path = StrUtil.format("pages/general/login/error?title={}&text={}",
 					URLEncoder.encode("提示信息", "UTF-8"), URLEncoder.encode("获取完美校园用户token失败！", "UTF-8"));
 			response.sendRedirect(appAddr + path);
 			return;
         }   
         JSONObject jsonObject = WanXiaoTokenUtils.getUserByAccessToken(accessTokenByCode);
         if (jsonObject.isEmpty()) {   
 			String path = StrUtil.format("pages/general/login/error?title={}&text={}",
 					URLEncoder.encode("提示信息", "UTF-8"), URLEncoder.encode("获取用户信息失败！", "UTF-8"));
 			response.sendRedirect(appAddr + path);
 			return;
         }   
         String outid = jsonObject.getStr("outid");
         String schoolid = jsonObject.getStr("school_id");
         String openid = jsonObject.getStr("openid");
         log.info("outid={}, schoolid={}, openid={}", new Object[]{outid, schoolid, openid});
         log.info("sysCode={}", sysCode);
         if (StrUtil.isBlank(outid)) {   
            String account = this.wanxiaoUserService.getAccount(openid);
            if (StrUtil.isBlank(account)) {   
	            String path = "/pages/general/login/bind?openid=" + UrlUtil.encode(openid, "UTF-8") +
	               "&code=" + sysCode;
	            response.sendRedirect(appAddr + path);
	            return;
            }   
            outid = account;
         }   
         WanXiaoTokenUtils.saveAccountToken(code, outid);
         TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfo(outid);
         if (StrUtil.isBlank(tokenInfo.getToken())) {   
 			String path = StrUtil.format("pages/general/login/error?title={}&text={}",
 					URLEncoder.encode("提示信息", "UTF-8"), URLEncoder.encode(String.format("用户%s在本系统中不存在", new Object[]{outid}), "UTF-8"));
 			response.sendRedirect(appAddr + path);
 			return;
         }   
         WanXiaoTokenUtils.saveSchoolIdAndOutid(schoolid, outid);
         String dd = repairAppUrl.replace("=" + systemCode, "=" + sysCode);
         String url = dd;
         if (StrUtil.isNotBlank(state)) { 
           url = state;
         }   

         url = url.concat(tokenInfo.getToken());
         log.info("要跳转的targetUrl(学工之前)======" + StrUtil.replace(url, tokenInfo.getToken(), "***"));
         log.info("APP_ADDR======" + appAddr);

         // This check runs on the token URL; for "stuwork" the URL is then replaced below.
         if (!isUnderAppAddr(url, appAddr)) {   
            JSONObject res = new JSONObject();   
            res.put("code", 401);
            res.put("message", "targetUrl不合法!");
            response.setCharacterEncoding("UTF-8");
            response.setHeader("Content-type", "application/json;charset=UTF-8");
            response.setStatus(200);
            try {   
               response.getWriter().write(JSONUtil.toJsonStr(res));
            } catch (IOException e) {   
               log.error(e.getMessage());
            }   
            return;
         }   

         // the stuwork application receives the account through a short-lived cache key
         if ("stuwork".equals(sysCode)) {   
            String appUrl = wmxy.getStr("app_url_stuwork");
            // The key is a dash-free random UUID plus one random digit, prefixed so cache entries
            // of this flow share a namespace.
            String key = "shdzOauth" + UUID.randomUUID().toString().replaceAll("-", "") +
                  RandomUtil.randomNumber();
            // The account is kept for 60 seconds, and the target app gets only the key in its
            // query, never the account or token.
            PoaUtils.redisCache.setEx(key, outid, 60L);
            url = appUrl + "?key=" + key;
         }

         log.info("要跳转的URl======" + StrUtil.replace(url, tokenInfo.getToken(), "***"));
         response.sendRedirect(url);
         return;
      }   
		String path = StrUtil.format("pages/general/login/error?title={}&text={}",
				URLEncoder.encode("提示信息", "UTF-8"), URLEncoder.encode("未获取要到跳转的应用code！", "UTF-8"));
		response.sendRedirect(appAddr + path);
		return;
   }   

   @ApiLog("完美校园对接，发送消息")
   @PostMapping(value = "/sendMessage")
   @ApiOperationSupport(order = 2)
   @ApiOperation(value = "发送消息", notes = "发送消息")
   public R sendMessage(String account, String content, String openUrl, String Message_Icon) {   
      if (!StrUtil.hasBlank(new CharSequence[]{account}) && !StrUtil.hasBlank(new CharSequence[]{content}) &&
            !StrUtil.hasBlank(new CharSequence[]{Message_Icon})) {   
         JSONObject wmxy = ConfigNewUtils.getJsonObjectByCode("wmxy");
         if (wmxy == null) {   
            return R.fail("请检查第三方配置完美校园是否开启");
         }   
         String clientId = wmxy.getStr("client_id");
         String clientSecret = wmxy.getStr("client_secret");
         String accessToken = WanXiaoTokenUtils.getAccessToken(account, clientId, clientSecret);
         if (StrUtil.hasBlank(new CharSequence[]{accessToken})) {   
            return R.fail("消息未发送，获取完美校园token失败");
         }   
         // The boolean from the message call maps directly to a success or failure reply.
         boolean result = WanXiaoMessageUtils.sendMessage(accessToken, content, openUrl, Message_Icon);
         if (result) {   
            return R.success("发送成功");
         }   
         return R.fail("发送失败");
      }   
      return R.fail("消息未发送，缺失参数");
   }   



   @ApiLog("完美校园对接，发送消息")
   @GetMapping(value = "/sendMessageByJpush")
   @ApiOperationSupport(order = 3)
   @ApiOperation(value = "发送消息", notes = "发送消息")
   public R sendMessageByJpush(String title, String content, String account, String openUrl) {   
      if (StrUtil.hasBlank(new CharSequence[]{title, content, account})) {   
         log.error("title={},content={},account={}", new Object[]{title, content, account});
         return R.fail("参数缺失");
      }   
      JSONObject wmxy = ConfigNewUtils.getJsonObjectByCode("wmxy");
      if (wmxy == null) {   
         log.error("请检查第三方配置完美校园是否开启");
         return R.fail("请检查第三方配置完美校园是否开启");
      }   
      boolean b = WanXiaoMessageUtils.sendMessageByJpush(wmxy, title, content, account, openUrl, null);
      // R.status turns the send result into a success or failure reply without extra text.
      return R.status(b);
   }   

   @PostMapping(value = "/bind")
   @ApiLog("完美校园账号绑定")
   @ApiOperationSupport(order = 4)
   @ApiOperation(value = "完美校园账号绑定", notes = "完美校园账号绑定")
   public R<Map<String, Object>> bindUser(String openid, String account, String password) {   
      log.info("openid=" + UrlUtil.decode(openid, "UTF-8") + ",account=" + account);
      R<Map<String, Object>> r = this.wanxiaoUserService.bindUser(UrlUtil.decode(openid, "UTF-8"), account, password);
      return r;
   }   

	public WmxyHandleController(IWanxiaoUserService wanxiaoUserService) {
		this.wanxiaoUserService = wanxiaoUserService;
	}

   private static boolean isUnderAppAddr(String url, String appAddr) {
      if (appAddr.isEmpty()) {
         return url.startsWith("/") && !url.startsWith("//") && !url.startsWith("/\\");
      }
      if (!url.startsWith(appAddr)) {
         return false;
      }
      // An exact match, or an APP_ADDR that already ends in "/", needs no boundary check.
      if (url.length() == appAddr.length() || appAddr.endsWith("/")) {
         return true;
      }
      char next = url.charAt(appAddr.length());
      return next == '/' || next == '?' || next == '#';
   }

}
