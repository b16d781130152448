/*
 * Runs an OAuth authorization-code login against an external open platform for a mobile and a PC
 * front end. The login endpoints redirect to the platform's authorize page when no code is
 * present. When the platform returns with a code, they and the redirect endpoints pass the code,
 * an optional sno and a front-end page to doLogin. doLogin exchanges the code for an access token,
 * reads the user info, picks one account, gets a system token from GetSysUserAcessToken and
 * redirects the browser to the page with it. A returned string becomes the plain response body,
 * and null means a redirect was already sent.
 */
package com.drarara.integrating.oauth;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.drarara.thirdpart.utils.GetSysUserAcessToken;

import io.swagger.annotations.Api;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.secure.TokenInfo;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RefreshScope
@RequestMapping("/v1/openApi/oauth/fustar/")
@Api(value = "Oauth认证授权", tags = "Oauth认证授权")
public class FuStarOauthController {
	private final static Logger log = LoggerFactory.getLogger(FuStarOauthController.class);
	
	/**
	 * Read by appLogin and pcLogin as the base of the authorize URL they build.
	 */
	public String serverUrl = "https://org.app.university.example/openplatform/oauth3/authorize";
	
	/**
	 * The same path is also its own redirectUri. The first visit has no code and goes to the
	 * authorize page, and the platform's return with a code takes the else branch.
	 */
	@RequestMapping("appLogin")
	public String appLogin(HttpServletRequest request,HttpServletResponse response) throws IOException {
		String redirectUri = "https://stuworkapp.university.example/api/drarara-thirdpart/v1/openApi/oauth/fustar/appLogin";
		// Percent-encoded because the address travels as a query value, so for example ":" becomes
		// "%3A" and "/" becomes "%2F".
		redirectUri = URLEncoder.encode(redirectUri, "UTF-8");
		String appId = "YOUR_MOBILE_APP_ID";
		String code = request.getParameter("code");
		System.out.println("code = "+code);
		
		String sno = request.getParameter("sno");
		System.out.println("实际认证系统登录后跳转会在URL中携带登录当前的 sno = " + sno);
		
		if(StrUtil.isBlank(code)) {
			// Produces
			// serverUrl?appId=...&redirectUri=<encoded>&responseType=code&scope=user_info&state=1234
			// and asks for the user_info scope.
			String loginUrl = serverUrl + "?appId=" + appId + "&redirectUri=" + redirectUri + "&responseType=code&scope=user_info&state=1234";
			System.out.println("loginUrl = "+loginUrl);
			response.sendRedirect(loginUrl);
			
		}else {
			String targetUrl = "https://stuworkapp.university.example/#/pages/stuwork/teacher/searchStudent/index";
			
			// A non-null result is an error text, and null means doLogin has already redirected.
			String x = doLogin(response, code, sno, targetUrl);
			if(x!=null) return x;
		}
		return null;
	}
	
    /**
     * Never starts authorization itself, so a request without a code only gets a message back.
     */
    @RequestMapping("appRedirect")
	public String appRedirect(HttpServletRequest request,HttpServletResponse response) throws IOException {
		System.out.println("appRedirect");
		String code = request.getParameter("code");
		System.out.println("code = "+code);
		
		String sno = request.getParameter("sno");
		System.out.println("实际认证系统登录后跳转会在URL中携带登录当前的 sno = " + sno);
		
		if(StrUtil.isBlank(code)) {
			return "移动端OAuth认证返回 code 为空";
		}
		
		String targetUrl = "https://stuworkapp.university.example/#/pages/stuwork/teacher/searchStudent/index";
		
		String x = doLogin(response, code, sno, targetUrl);
		if(x!=null) return x;
		
		return null;
	}
    
    /**
     * Works like appLogin but uses the PC app id, its own callback address and the PC target page.
     */
    @RequestMapping("pcLogin")
	public String pcLogin(HttpServletRequest request,HttpServletResponse response) throws IOException {
		String redirectUri = "https://stuwork.university.example/api/drarara-thirdpart/v1/openApi/oauth/fustar/pcLogin";
		redirectUri = URLEncoder.encode(redirectUri, "UTF-8");
		String appId = "YOUR_PC_APP_ID";
		String code = request.getParameter("code");
		System.out.println("code = "+code);
		
		String sno = request.getParameter("sno");
		System.out.println("实际认证系统登录后跳转会在URL中携带登录当前的 sno = " + sno);
		
		if(StrUtil.isBlank(code)) {
			String loginUrl = serverUrl + "?appId=" + appId + "&redirectUri=" + redirectUri + "&responseType=code&scope=user_info&state=1234";
			System.out.println("loginUrl = "+loginUrl);
			response.sendRedirect(loginUrl);
			
		}else {
			String targetUrl = "https://stuworkpc.university.example/#/stuwork/studentInfoManager";
			
			String x = doLogin(response, code, sno, targetUrl);
			if(x!=null) return x;
		}
		return null;
	}
	
    /**
     * Mirrors appRedirect but sends the user to the PC target page.
     */
    @RequestMapping("pcRedirect")
	public String pcRedirect(HttpServletRequest request,HttpServletResponse response) throws IOException {
		System.out.println("appRedirect");
		String code = request.getParameter("code");
		System.out.println("code = "+code);
		
		String sno = request.getParameter("sno");
		System.out.println("实际认证系统登录后跳转会在URL中携带登录当前的 sno = " + sno);
		
		if(StrUtil.isBlank(code)) {
			return "移动端OAuth认证返回 code 为空";
		}
		
		String targetUrl = "https://stuworkpc.university.example/#/stuwork/studentInfoManager";
		
		String x = doLogin(response, code, sno, targetUrl);
		if(x!=null) return x;
		
		return null;
	}
	
	@SuppressWarnings("deprecation")
	private String doLogin(HttpServletResponse response,String code,String sno, String targetUrl) throws IOException {
		System.out.println("doLogin");
		String tokenUrl = "https://org.app.university.example/openplatform/oauth/getAccessToken?code=" + code;
		// The code is appended to the query unencoded, and the call waits at most 2000 ms.
		String tokenJson = HttpUtil.get(tokenUrl, 2000);
		// the response carries the access token, so only its presence is printed
		System.out.println("tokenJson received = " + (tokenJson != null));
		if(tokenJson == null)
			return "移动端OAuth认证返回 tokenJson 为空";
		
		JSONObject jsonObject = null;
		try {
			// A parse failure is swallowed here and leaves jsonObject null, which the next check
			// reports.
			jsonObject = JSONUtil.parseObj(tokenJson);
		} catch (Exception e) {}
		if(jsonObject == null) 
			return "移动端OAuth认证转换 jsonObject 异常";
		
		int errorCode = jsonObject.getInt("code");
		// The platform signals success with code 0, and any other value returns its message text.
		if(errorCode != 0) {
			String errorMsg = jsonObject.getStr("message");
			return "移动端OAuth认证 getAccessToken 结果 " + errorMsg;
		}
		
		JSONObject data = jsonObject.getJSONObject("data");
		String accessToken = "";
		if(data == null) {
			return "移动端OAuth认证 accessToken 异常";
		}
		accessToken = data.getStr("accessToken");
		if(StrUtil.isBlank(accessToken)) {
			return "移动端OAuth认证 accessToken 为空";
		}
		
	
		String userInfoUrl = "https://org.app.university.example/openplatform/oauth/open/getUserInfo";
		// The token goes in the X-Access-Token header of a POST with no body, with a 20-second
		// timeout.
		String resultStr = HttpRequest.post(userInfoUrl).header("Content-Type", "application/json").header("X-Access-Token", accessToken).timeout(20000).execute().body();
		
		System.out.println("getUserInfo resultStr = " + resultStr);
		
		if(StrUtil.isBlank(resultStr)) {
			return "移动端OAuth认证 getUserInfo 为空";
		}
		
		JSONObject userInfoJsonObj = null;
		try {
			userInfoJsonObj = JSONUtil.parseObj(resultStr);
		} catch (Exception e) {}
		if(userInfoJsonObj == null) 
			return "移动端OAuth认证 userInfoJsonObj 为空";
		
		JSONObject userInfoData = userInfoJsonObj.getJSONObject("data");
		if(userInfoData == null) {
			return "移动端OAuth认证 userInfoData 为空";
		}
		String memberId = userInfoData.getStr("memberId");
		if(memberId == null) {
			return "移动端OAuth认证 memberId 为空";
		}
		
		JSONArray memberIdentitys = userInfoData.getJSONArray("memberIdentitys");
		if(memberIdentitys == null) {
			return "移动端OAuth认证 memberIdentitys 为空";
		}
		
		String account = "";
		// A single identity gives its sno directly. With several, every entry whose memberId
		// equals the top-level memberId overwrites account, so the last match wins. For example,
		// with memberId B and [{A,"1"},{B,"2"}], account is "2".
		if(memberIdentitys != null && memberIdentitys.size() == 1) {
			JSONObject job = memberIdentitys.getJSONObject(0);
			account = job.getStr("sno");
		}else {
			for(int i=0;i<memberIdentitys.size();i++) {
				JSONObject job = memberIdentitys.getJSONObject(i);
				if(job != null) {
					String sMemberId = job.getStr("memberId");
					if(StrUtil.isNotBlank(sMemberId) && sMemberId.equals(memberId)) {
						account = job.getStr("sno");
					}
				}
			}
		}
		
		// This fallback is used only when no account was matched. It accepts the request's sno
		// only if some identity lists that same sno.
		if(StrUtil.isBlank(account) && StrUtil.isNotBlank(sno)) {
			for(int i=0;i<memberIdentitys.size();i++) {
				JSONObject job = memberIdentitys.getJSONObject(i);
				if(job != null && sno.equals(job.getStr("sno"))) {
					account = sno;
					break;
				}
			}
		}
		
		if(StrUtil.isBlank(account)) {
			return "移动端OAuth认证 sno 为空";
		}
		
		//登录认证
		TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfo(account);
		// Fails when the system token comes back blank.
		if(StrUtil.isBlank(tokenInfo.getToken())) {
			log.error("获取系统token失败：token={}",tokenInfo.getToken());
			return "获取系统token失败";
		}
		
		// targetUrl contains "#/", so this query follows the fragment and is read by the
		// client-side page. t carries the current Unix time in seconds.
		String url = targetUrl + "?auth=" + tokenInfo.getToken() + "&t=" + DateUtil.currentSeconds();
		response.sendRedirect(url);
		
		return null;
	}
	
	@RequestMapping("loginOut")
	public void loginOut() {
		
	}
	
}
