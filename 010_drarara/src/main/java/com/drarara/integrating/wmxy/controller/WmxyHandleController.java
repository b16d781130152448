/*
 * Exposes REST endpoints under /v1/openApi/wmxy for single sign-on from the wmxy campus service,
 * for sending messages to it, and for binding accounts. The two redirect handlers run the same
 * chain. They read the "wmxy" config, exchange the callback code for an access token, fetch the
 * remote user and resolve a local account. That account comes either from outid or from an earlier
 * binding looked up by openid. They then obtain a local token and redirect to the app URL with
 * that token appended. Each failure step redirects to an error page under APP_ADDR and stops.
 */
package com.drarara.integrating.wmxy.controller;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;

import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.drarara.integrating.wmxy.service.IWanxiaoUserService;
import com.drarara.integrating.wmxy.utils.WanXiaoMessageUtils;
import com.drarara.integrating.wmxy.utils.WanXiaoTokenUtils;
import com.drarara.thirdpart.utils.ConfigNewUtils;
import com.drarara.thirdpart.utils.GetSysUserAcessToken;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.AllArgsConstructor;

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
@AllArgsConstructor
@RequestMapping("/v1/openApi/wmxy")
@Api(value = "完美校园", tags = "完美校园API")
public class WmxyHandleController {

	private static final Logger log = LoggerFactory.getLogger(WmxyHandleController.class);
	
	/**
	 * Resolves openid to a bound local account during redirects and performs the binding in
	 * bindUser.
	 */
	@Autowired
	IWanxiaoUserService wanxiaoUserService;
	

	
	/**
	 * Callback target for the login flow. The final URL is repair_app_url, or the state parameter
	 * when it shares an origin with it, with the local token appended.
	 */
	@GetMapping("/redirect")
	@ApiLog("完美校园对接，登录接口")
	@ApiOperationSupport(order = 1)
	@ApiOperation(value = "完美校园对接", notes = "完美校园回调地址")
	public void redirect(HttpServletRequest request,HttpServletResponse response) throws IOException {
		
		// Prefix for every error and bind page. The page path is concatenated directly onto this
		// value.
		String appAddr = SysCache.getParamByKey("APP_ADDR");
		JSONObject wmxy = ConfigNewUtils.getJsonObjectByCode("wmxy");
			if(wmxy==null) {
	            // Title and text are URL-encoded as UTF-8 so the Chinese messages survive as query
	            // values.
	            String path = StrUtil.format("pages/general/login/error?title={}&text={}", URLEncoder.encode("提示信息","UTF-8"),URLEncoder.encode("请检查第三方配置完美校园是否开启！","UTF-8"));
				response.sendRedirect(appAddr + path);
				return;
		    }
	 
	        String repairAppUrl=wmxy.getStr("repair_app_url");
		    String clientId=wmxy.getStr("client_id");
		    String clientSecret=wmxy.getStr("client_secret");
		    String redirectUri=wmxy.getStr("redirect_url");
			// All four config values are required before any remote call is made.
			if(StrUtil.hasBlank(repairAppUrl,clientId,clientSecret,redirectUri)){
	            String path = StrUtil.format("pages/general/login/error?title={}&text={}", URLEncoder.encode("提示信息","UTF-8"),URLEncoder.encode("请检查第三方服务完美校园配置内容是否正确！","UTF-8"));
				response.sendRedirect(appAddr + path);
				return;
		    }  
		   
		    // the app code is the value of the first parameter in repair_app_url
		    String[] ss = repairAppUrl.split("=");
		    String sysCode=null;
		    if(ss!=null && ss.length>1 && ss[1]!=null){
		    	sysCode= ss[1].split("&")[0].toString();
		    }else{
	            String path = StrUtil.format("pages/general/login/error?title={}&text={}", URLEncoder.encode("提示信息","UTF-8"),URLEncoder.encode("未获取要到跳转的应用code！","UTF-8"));
				response.sendRedirect(appAddr + path);
				return;
		    } 
			
			String code = request.getParameter("code");
		    String state= request.getParameter("state");
		    if(StrUtil.isNotBlank(state)){
		    	String s = redirectUri.contains("?")?"&":"?";
		    	redirectUri+=s+"state="+UrlUtil.encode(state);
		    }
		    
		    log.info("code={}",code);
		    log.info("state={}",state);
		    if(StrUtil.isBlank(code)) {
	            String path = StrUtil.format("pages/general/login/error?title={}&text={}", URLEncoder.encode("提示信息","UTF-8"),URLEncoder.encode("未获取到完美校园回调参数code！","UTF-8"));
				response.sendRedirect(appAddr + path);
				return;
		    }

			// A blank token from the code exchange ends the flow with an error page.
			String accessTokenByCode = WanXiaoTokenUtils.getAccessTokenByCode( code,  clientId,  clientSecret,  redirectUri);
		    if(StrUtil.isBlank(accessTokenByCode)) {
	            String path = StrUtil.format("pages/general/login/error?title={}&text={}", URLEncoder.encode("提示信息","UTF-8"),URLEncoder.encode("获取完美校园用户token失败！","UTF-8"));
				response.sendRedirect(appAddr + path);
				return;
		    }

			// An empty user object is treated as a failed lookup.
			JSONObject jsonObject=WanXiaoTokenUtils.getUserByAccessToken(accessTokenByCode);
		    if(jsonObject.isEmpty()) {
	            String path = StrUtil.format("pages/general/login/error?title={}&text={}", URLEncoder.encode("提示信息","UTF-8"),URLEncoder.encode("获取用户信息失败！","UTF-8"));
				response.sendRedirect(appAddr + path);
				return;
		    }
		    
		    // outid names the local account used for token lookup. openid is used only to find or
		    // create a binding.
		    String outid= jsonObject.getStr("outid");
		    String schoolid = jsonObject.getStr("school_id");
		    String openid = jsonObject.getStr("openid");

			log.info("outid={}, schoolid={}, openid={}",outid,schoolid, openid);
		    //跳转到绑定页面
		    if(StrUtil.isBlank(outid)) {
	            String account =wanxiaoUserService.getAccount(openid);
	            if(StrUtil.isBlank(account)) {
					String path = "/pages/general/login/bind?openid="+UrlUtil.encode(openid,"UTF-8")+"&code="+sysCode;
					
                    response.sendRedirect(appAddr + path);
                    return;
	            }else {
	            	outid=account;
	            }
		    }
		    
		    
		    
		    // The callback code is stored against the account before the local user is confirmed
		    // to exist.
		    WanXiaoTokenUtils.saveAccountToken(code,outid);
			TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfo(outid);
			
			// A blank local token means the account is unknown here, and the error text names the
			// outid.
			if(StrUtil.isBlank(tokenInfo.getToken())) {
	            String path = StrUtil.format("pages/general/login/error?title={}&text={}", URLEncoder.encode("提示信息","UTF-8"),URLEncoder.encode(String.format("用户%s在本系统中不存在", outid),"UTF-8"));
				response.sendRedirect(appAddr + path);
				return;
			}
			// The school id mapping is saved only after the local user is confirmed.
			WanXiaoTokenUtils.saveSchoolIdAndOutid(schoolid,outid);
			String url = repairAppUrl;
			log.info("此时的的state======"+state);
			// state replaces the target only when its scheme, host and port match repair_app_url
			// or APP_ADDR. Any other value falls back to repair_app_url.
			if(StrUtil.isNotBlank(state) && isSameOrigin(state, repairAppUrl, appAddr)) {
				url = state;
			}
			// The token is appended by plain concatenation, so the target must end where the token
			// belongs, for example "...&token=" followed by the token.
			url =url.concat(tokenInfo.getToken());
			// The token is masked before the URL is logged.
			log.info("要跳转的URl======"+StrUtil.replace(url, tokenInfo.getToken(), "***"));
			response.sendRedirect(url);
			return;
		
	}
	
	
	/**
	 * Same flow as redirect, but the path sysCode replaces the app code parsed from repair_app_url
	 * in the final URL and the bind link.
	 */
	@GetMapping("/redirect/{sysCode}")
	@ApiLog("完美校园对接，登录接口")
	@ApiOperationSupport(order = 1)
	@ApiOperation(value = "完美校园对接", notes = "完美校园回调地址")
	public void redirectSystem(HttpServletRequest request,HttpServletResponse response,@PathVariable("sysCode")String sysCode) throws IOException {
		
		String appAddr = SysCache.getParamByKey("APP_ADDR");
		JSONObject wmxy = ConfigNewUtils.getJsonObjectByCode("wmxy");
			if(wmxy==null) {
	            String path = StrUtil.format("pages/general/login/error?title={}&text={}", URLEncoder.encode("提示信息","UTF-8"),URLEncoder.encode("请检查第三方配置完美校园是否开启！","UTF-8"));
				response.sendRedirect(appAddr + path);
				return;
		    }
	 
	        String repairAppUrl=wmxy.getStr("repair_app_url");
		    String clientId=wmxy.getStr("client_id");
		    String clientSecret=wmxy.getStr("client_secret");
		    String redirectUri=wmxy.getStr("redirect_url");
			if(StrUtil.hasBlank(repairAppUrl,clientId,clientSecret,redirectUri)){
	            String path = StrUtil.format("pages/general/login/error?title={}&text={}", URLEncoder.encode("提示信息","UTF-8"),URLEncoder.encode("请检查第三方服务完美校园配置内容是否正确！","UTF-8"));
				response.sendRedirect(appAddr + path);
				return;
		    }  
		   
		    // the app code is the value of the first parameter in repair_app_url
		    String[] ss = repairAppUrl.split("=");
		    String systemCode=null;
		    if(ss!=null && ss.length>1 && ss[1]!=null){
		    	systemCode= ss[1].split("&")[0].toString();
		    }else{
	            String path = StrUtil.format("pages/general/login/error?title={}&text={}", URLEncoder.encode("提示信息","UTF-8"),URLEncoder.encode("未获取要到跳转的应用code！","UTF-8"));
				response.sendRedirect(appAddr + path);
				return;
		    } 
			
			String code = request.getParameter("code");
		    String state= request.getParameter("state");
		    if(StrUtil.isNotBlank(state)){
		    	String s = redirectUri.contains("?")?"&":"?";
		    	redirectUri+=s+"state="+UrlUtil.encode(state);
		    }
		    
		    log.info("code={}",code);
		    if(StrUtil.isBlank(code)) {
	            String path = StrUtil.format("pages/general/login/error?title={}&text={}", URLEncoder.encode("提示信息","UTF-8"),URLEncoder.encode("未获取到完美校园回调参数code！","UTF-8"));
				response.sendRedirect(appAddr + path);
				return;
		    }

			String accessTokenByCode = WanXiaoTokenUtils.getAccessTokenByCode( code,  clientId,  clientSecret,  redirectUri);
		    if(StrUtil.isBlank(accessTokenByCode)) {
	            String path = StrUtil.format("pages/general/login/error?title={}&text={}", URLEncoder.encode("提示信息","UTF-8"),URLEncoder.encode("获取完美校园用户token失败！","UTF-8"));
				response.sendRedirect(appAddr + path);
				return;
		    }

			JSONObject jsonObject=WanXiaoTokenUtils.getUserByAccessToken(accessTokenByCode);
		    if(jsonObject.isEmpty()) {
	            String path = StrUtil.format("pages/general/login/error?title={}&text={}", URLEncoder.encode("提示信息","UTF-8"),URLEncoder.encode("获取用户信息失败！","UTF-8"));
				response.sendRedirect(appAddr + path);
				return;
		    }
		    
		    String outid= jsonObject.getStr("outid");
		    String schoolid = jsonObject.getStr("school_id");
		    String openid = jsonObject.getStr("openid");

			log.info("outid={}, schoolid={}, openid={}",outid,schoolid, openid);
			log.info("sysCode={}",sysCode);
		    //跳转到绑定页面
		    if(StrUtil.isBlank(outid)) {
	            String account =wanxiaoUserService.getAccount(openid);
	            if(StrUtil.isBlank(account)) {
					// The bind page receives the path sysCode, not the code parsed from the
					// config.
					String path = "/pages/general/login/bind?openid="+UrlUtil.encode(openid,"UTF-8")+"&code="+sysCode;
					
                    response.sendRedirect(appAddr + path);
                    return;
	            }else {
	            	outid=account;
	            }
		    }
		    
		    
		    
		    WanXiaoTokenUtils.saveAccountToken(code,outid);
			TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfo(outid);
			
			if(StrUtil.isBlank(tokenInfo.getToken())) {
	            String path = StrUtil.format("pages/general/login/error?title={}&text={}", URLEncoder.encode("提示信息","UTF-8"),URLEncoder.encode(String.format("用户%s在本系统中不存在", outid),"UTF-8"));
				response.sendRedirect(appAddr + path);
				return;
			}
			WanXiaoTokenUtils.saveSchoolIdAndOutid(schoolid,outid);
			String dd = repairAppUrl.replace("="+systemCode, "="+sysCode);
			String url = dd;
			// The origin check still compares against the configured repair_app_url, not the
			// rewritten one.
			if(StrUtil.isNotBlank(state) && isSameOrigin(state, repairAppUrl, appAddr)) {
				url = state;
			}
			url =url.concat(tokenInfo.getToken());
			log.info("要跳转的URl======"+StrUtil.replace(url, tokenInfo.getToken(), "***"));
			response.sendRedirect(url);
			return;
		
		
	}
	
	/**
	 * account, content and Message_Icon are required, while openUrl may be blank. The access token
	 * is requested per account with the configured client credentials.
	 */
	@ApiLog("完美校园对接，发送消息")
	@PostMapping("/sendMessage")
	@ApiOperationSupport(order = 2)
	@ApiOperation(value = "发送消息", notes = "发送消息")
	public R sendMessage(String account,String content,String openUrl,String Message_Icon) {
		 if(StrUtil.hasBlank(account)||StrUtil.hasBlank(content)||StrUtil.hasBlank(Message_Icon)) {
			return  R.fail("消息未发送，缺失参数");    
		 }
		 
		 JSONObject wmxy = ConfigNewUtils.getJsonObjectByCode("wmxy");
		 if(wmxy==null) {
			 return R.fail("请检查第三方配置完美校园是否开启"); 
		 }
		 
		 String clientId = wmxy.getStr("client_id");
		 String clientSecret = wmxy.getStr("client_secret");
		 String accessToken = WanXiaoTokenUtils.getAccessToken(account,clientId,clientSecret);
		 if(StrUtil.hasBlank(accessToken)) {
			 return R.fail("消息未发送，获取完美校园token失败");   
		 }
		 
		 // The boolean result from the send is mapped to a success or failure response message.
		 boolean result = WanXiaoMessageUtils.sendMessage(accessToken,content,openUrl,Message_Icon);
        if(result){
	       return  R.success("发送成功");
        }else {
	       return  R.fail("发送失败");
        }

	}

	
	/**
	 * Sends through the push URL from the config. All four of app_name, aes_key, message_icon and
	 * api_jpush_url must be set.
	 */
	@ApiLog("完美校园对接，发送消息")
	@GetMapping("/sendMessageByJpush")
	@ApiOperationSupport(order = 3)
	@ApiOperation(value = "发送消息", notes = "发送消息")
	public R sendMessageByJpush(String title,String content,String account,String openUrl) {
		 if(StrUtil.hasBlank(title,content,account)) {
				log.error("title={},content={},account={}",title,content,account);
	            return  R.fail("参数缺失");    
		 }
		 
		 JSONObject wmxy = ConfigNewUtils.getJsonObjectByCode("wmxy");
		 if(wmxy==null) {
				log.error("请检查第三方配置完美校园是否开启");
			 return R.fail("请检查第三方配置完美校园是否开启"); 
		 }
		 
		 String appName = wmxy.getStr("app_name");
		 String aesKey = wmxy.getStr("aes_key");
		 String icon = wmxy.getStr("message_icon");
		 String jPushUrl = wmxy.getStr("api_jpush_url");
		
	        if(StrUtil.hasBlank(appName,aesKey,icon,jPushUrl)) {
				// aes_key is logged as-is only when blank; otherwise it is masked.
				log.error("appName={},aesKey={},icon={},jPushUrl={}",appName,StrUtil.isBlank(aesKey)?aesKey:"******",icon,jPushUrl);
				log.error("请检查第三方配置完美校园配置");
	            return  R.fail("请检查第三方配置完美校园配置"); 
	        }
		 
	        // The final argument is passed as null, and R.status reports the boolean outcome.
	        boolean b = WanXiaoMessageUtils.sendMessageByJpush(appName, aesKey, icon, jPushUrl, title, content, account, openUrl,null);
	        
			return R.status(b);
	}
	
	
	/**
	 * openid is URL-decoded with UTF-8 before it is logged and handed to the service, whose result
	 * is returned unchanged.
	 */
	@ApiLog("完美校园账号绑定")
	@PostMapping("/bind")
	@ApiOperationSupport(order = 4)
	@ApiOperation(value = "完美校园账号绑定", notes = "完美校园账号绑定")
	public R<Map<String,Object>> bindUser(String openid,String account,String password){
		log.info("openid=" + UrlUtil.decode(openid,"UTF-8")+",account="+account);
		 R<Map<String,Object>> r=wanxiaoUserService.bindUser(UrlUtil.decode(openid,"UTF-8"),account,password);
		 return r;
	 }

	private static boolean isSameOrigin(String target, String... bases) {
		URI t;
		try {
			t = URI.create(target.trim());
		} catch (IllegalArgumentException e) {
			return false;
		}
		// A relative target such as "/pages/x" has no host and is rejected.
		if (t.getHost() == null) {
			return false;
		}
		for (String base : bases) {
			if (StrUtil.isBlank(base)) {
				continue;
			}
			// A base that cannot be parsed is skipped, so the remaining bases are still checked.
			try {
				URI b = URI.create(base.trim());
				if (t.getHost().equalsIgnoreCase(b.getHost())
						&& StrUtil.equalsIgnoreCase(t.getScheme(), b.getScheme())
						&& t.getPort() == b.getPort()) {
					return true;
				}
			} catch (IllegalArgumentException e) {
				// skip unparsable base
			}
		}
		return false;
	}

}
