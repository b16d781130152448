/*
 * Redirects a browser to a form-flow URL passed as the raw query string, appending a closedUrl
 * when one can be found for it. The handler checks the target against the site domain, reads its
 * fid parameter, and asks the form-flow service for the matching yyid through getYyidByFid. That
 * call first gets an id token from the POA server using the injected client settings. The yyid is
 * then looked up in the yyid_closedUrl dictionary. Any failed step falls back to redirecting to
 * the unchanged URL.
 */
package com.drarara.integrating.proxy;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.drarara.thirdpart.utils.PoaUtils;
import com.drarara.thirdpart.utils.UrlFormatUtils;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.boot.ctrl.BladeController;
import org.springblade.core.tool.api.R;
import org.springblade.core.tool.utils.StringUtil;
import org.springblade.system.cache.SysCache;
import org.springblade.system.entity.Dict;
import org.springblade.system.feign.IDictClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RefreshScope
@RequestMapping("/v1/openApi/formflow")
public class FormflowRedirectController extends BladeController {
    private static final Logger log = LoggerFactory.getLogger(FormflowRedirectController.class);

    @Value("${poa.client.id}")
    private String poaClientId;
    @Value("${poa.client.secret}")
    private String poaClientSecret;
    @Value("${poa.client.scopes}")
    private String poaClientScopes;
    @Value("${poa.server.url}")
    private String poaServerUrl;

    @Autowired
    private IDictClient iDictClient;

    /**
     * 根据 ffUrl 中的 fid 查询 yyid，再从字典 yyid_closedUrl 中取出对应的 closedUrl，拼接到 ffUrl 后重定向
     */
    @GetMapping("/redirect")
    public void redirect(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String queryString = request.getQueryString();
        if (queryString != null) {
            String ffUrl = queryString.replace("ffUrl=", "");
            System.out.println("ffUrl = " + ffUrl);
            // 跳转地址须在本系统所在的域内(NGINX_ADDR)
            if (!UrlFormatUtils.isInSiteDomain(ffUrl, SysCache.getParamByKey("NGINX_ADDR"))) {
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            UrlUtil.UrlEntity entity = UrlUtil.parse(ffUrl);
            System.out.println(entity.baseUrl+"\n"+entity.params);
            String fid = entity.params.get("fid");
            if(StringUtil.isBlank(fid)){
                response.sendRedirect(ffUrl);
                return;
            }
            // getYyidByFid returns "" for a token or flag failure and null after an exception, and
            // isBlank treats both as no match.
            String yyid = this.getYyidByFid(fid);
            if(StringUtil.isBlank(yyid)){
                response.sendRedirect(ffUrl);
                return;
            }
            R<List<Dict>> dicData = iDictClient.getList("yyid_closedUrl");

            if(dicData == null){
                response.sendRedirect(ffUrl);
                return;
            }
            String closedUrl = "";
            // The first entry whose key equals yyid wins, and entries keyed "-1" are never used.
            if(dicData != null && dicData.getData() != null &&  dicData.getData().size() > 0){
                for(Dict dict : dicData.getData()){
                    if("-1".equals(dict.getDictKey())){
                        continue;
                    }
                    if(yyid.equals(dict.getDictKey())){
                        closedUrl = dict.getDictValue();
                        break;
                    }
                }
            }
            if(StringUtil.isBlank(closedUrl)){
                response.sendRedirect(ffUrl);
                return;
            }
            System.out.println("closedUrl = " + closedUrl);
            String url = ffUrl + "&closedUrl=" + closedUrl;
            System.out.println("url = " + url);
            // 重定向到指定的url
            response.sendRedirect(url);
        }
    }

    public String getYyidByFid( String fid){
        String yyid = "";

        // The token response is expected to carry the token at data.idToken, and a null response
        // ends the lookup with "".
        JSONObject idTokenJson = PoaUtils.getPoaIdToken("smartadmin", poaServerUrl, poaClientId, poaClientSecret, poaClientScopes);
        if (idTokenJson == null) {
            return yyid;
        }
        JSONObject idTokenData = idTokenJson.getJSONObject("data");
        String token = idTokenData.getStr("idToken");
        if (token == null || token.isEmpty()) {
            return yyid;
        }
        String GET_YYID_BY_FID_URL = "/v1/portal/getYyidByFid?fid=";
        // The base address comes from the FLOW_FORM_URL system parameter, and fid is appended as
        // received.
        String url = SysCache.getParamByKey("FLOW_FORM_URL") + GET_YYID_BY_FID_URL + fid;

        Request request = new Request.Builder()
                .url(url)
                .addHeader("X-id-token",token)
                .build();

        OkHttpClient client = new OkHttpClient();
        Call call = client.newCall(request);
        String result = "";

        try {
            //同步
            Response response = call.execute();
            if (response.body() != null) {
                result = response.body().string();
            }
            log.info("getYyidByFid 返回结果:"+result);
            JSONObject jsonObject = cn.hutool.json.JSONUtil.parseObj(result);
            // flag is read as a string, so both a boolean true and the text "true" pass.
            if (!"true".equals(jsonObject.getStr("flag"))) {
                log.error("getYyidByFid，错误信息：{}", jsonObject);
                return yyid;
            }
            // The data field is returned via toString, whatever its JSON type.
            yyid = jsonObject.get("data").toString();
            return yyid;

        } catch (Exception e) {
            log.error("接口调用出错。错误信息={}", e.toString());
            e.printStackTrace();
        }
        // Reached only after an exception, so callers must accept null as well as "".
        return null;

    }
}
