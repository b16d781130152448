/*
 * Pushes student photos to the school-level face platform. syncPhoto reads the current term from
 * the cache, loads student rows from the photo_list_to_school_face dataset, reads the school_face
 * third-party config and fetches one client-credentials token through getToken. It then calls
 * uploadPhoto once per row with that token and URL. Each upload downloads the photo from its URL,
 * Base64-encodes it and posts a JSON body, and upload results are only logged.
 */
package com.drarara.integrating.aiface.service.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.drarara.basedata.cache.BaseCache;
import com.drarara.basedata.entity.SchoolCalendar;
import com.drarara.basedata.entity.StudentPhoto;
import com.drarara.basedata.excel.utils.DataSetUtils;
import com.drarara.integrating.aiface.mapper.SchoolFaceMapper;
import com.drarara.integrating.aiface.service.ISchoolFaceService;
import com.drarara.thirdpart.utils.ConfigNewUtils;

import java.io.IOException;
import java.net.URL;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.tool.api.R;
import org.springframework.stereotype.Service;

/**
 * 校级人脸平台service
 */
@Service
public class SchoolFaceServiceImpl extends ServiceImpl<SchoolFaceMapper, StudentPhoto> implements ISchoolFaceService {
    private static final Logger log = LoggerFactory.getLogger(SchoolFaceServiceImpl.class);

    @Override
    public R syncPhoto(String photoType) {
        // Without a current term there is no school year to filter by, so Assert throws
        // IllegalArgumentException and nothing is sent.
        SchoolCalendar nowSchoolTerm = BaseCache.getNowSchoolTerm();
        Assert.notNull(nowSchoolTerm, "请在校历管理正确设置当前学期");
        // 1. 获取要同步的照片学生
        Map<String, String> query = new HashMap<>();
        // The dataset gets the current term's school year under the key grade; which rows match is
        // decided by the dataset definition.
        query.put("grade", nowSchoolTerm.getSchoolYear());
        List<Map<String, Object>> photoList = DataSetUtils.getData("photo_list_to_school_face", query);
        // An empty list ends early with a success result, before any configuration is read or
        // token requested.
        if (CollUtil.isEmpty(photoList)) {
            return R.success("暂无可同步照片学生");
        }
        // 获取 第三方配置，校级人脸 配置
        JSONObject config = ConfigNewUtils.getJsonObjectByCode("school_face");
        if (config == null) {
            return R.fail("请检查第三方对接配置：校级人脸平台配置 是否开启");
        }
        String serviceUrl = config.getStr("serviceUrl");
        String clientKey = config.getStr("clientKey");
        String clientSecret = config.getStr("clientSecret");
        String tenantId = config.getStr("tenantId");
        // All four values are needed because each goes into the token URL, and clientKey and
        // tenantId also go into every upload body; any null or blank one fails the sync.
        if (StrUtil.hasBlank(serviceUrl, clientKey, clientSecret, tenantId)) {
            return R.fail("请检查第三方对接配置中“校级人脸平台”是否正确！");
        }
        //2. 获取校级人脸平台token
        String token = getToken(serviceUrl, clientKey, clientSecret, tenantId);
        if (StrUtil.isBlank(token)) {
            return R.fail("校级人脸平台token获取失败");
        }
        String uploadUrl = StrUtil.format("{}/api/face/api/uploadPhoto", serviceUrl);
        log.info("----- syncPhoto ----- uploadUrl: {}", uploadUrl);
        log.info("----- syncPhoto ----- 拟同步照片学生{}个", photoList.size());
        //3. 逐条上传学生照片
        photoList.stream().forEach(item -> {
            // A fresh map per student; check and typeId are identical for every row, while
            // clientKey and tenantId come from the config.
            Map<String, String> photo = new HashMap<>();
            photo.put("check", "2");
            photo.put("clientKey", clientKey);
            photo.put("tenantId", tenantId);
            photo.put("typeId", photoType);


            // String.valueOf turns a missing column into the text null, so every map value is a
            // non-null string.
            photo.put("serialNo", String.valueOf(item.get("STUDENT_NO")));
            photo.put("identityNo", String.valueOf(item.get("ID_CARD")));
            photo.put("realName", String.valueOf(item.get("STUDENT_NAME")));
            // EXAMS_PHOTO and STUDENT_ID are carried only so uploadPhoto can download the image
            // and log errors; it removes both before building the body.
            photo.put("EXAMS_PHOTO", String.valueOf(item.get("EXAMS_PHOTO")));
            photo.put("STUDENT_ID", String.valueOf(item.get("STUDENT_ID")));
            // The upload result is not checked; a student whose photo cannot be downloaded is
            // logged and skipped, and the run still returns the success result below.
            uploadPhoto(uploadUrl, token, photo);
        });
        return R.success("照片同步完成");
    }

    /**
     * 根据 配置参数 获取token
     */
    private String getToken(String serviceUrl, String clientKey, String clientSecret, String tenantId) {
        // Credentials travel as query parameters with grant_type client_credentials, and the POST
        // body is empty.
        String tokenUrl = StrUtil.format("{}/api/blade-auth/oauth/token?clientKey={}&clientSecret={}&grant_type=client_credentials&tenantId={}",
                serviceUrl, clientKey, clientSecret, tenantId);
        // The secret's text is replaced with asterisks in the logged URL.
        log.info("----- getToken ----- tokenUrl: {}", StrUtil.replace(tokenUrl, clientSecret, "******"));
        String result = HttpUtil.post(tokenUrl, "");
        // A response lacking access_token anywhere, including a null response, is logged and
        // mapped to an empty string, which syncPhoto treats as failure.
        if (!StrUtil.contains(result, "access_token")) {
            log.info("----- getToken ----- result: {}", result);
            log.info("----- getToken ----- 校级人脸平台token获取失败");
            return "";
        }
        JSONObject json = JSONUtil.parseObj(result);
        // 获取token
        return json.get("access_token").toString();
    }

    /**
     * 上传学生照片
     */
    private String uploadPhoto(String uploadUrl, String token, Map<String, String> photo) {
        String examPhoto = photo.get("EXAMS_PHOTO");
        String photoBase64 = null;
        try {
            // The whole image is read into memory and Base64-encoded; a column value of null
            // arrives as the string null, which is no valid URL and so lands in the IOException
            // branch.
            photoBase64 = Base64.getEncoder().encodeToString(IOUtils.toByteArray(new URL(examPhoto)));
        } catch (IOException e) {
            log.error("----- uploadPhoto ----- 照片url异常，studentId: {}, studentNo: {}, photo: {}", photo.get("STUDENT_ID"), photo.get("serialNo"), photo.get("EXAMS_PHOTO"));
            // Only IOException is caught; an empty return skips this student without any upload.
            return "";
        }
        // An empty download encodes to an empty string and is skipped too.
        if (StrUtil.isBlank(photoBase64)) {
            return "";
        }
        // Logged before the image data is added, so this line holds only the text fields.
        log.info("----- uploadPhoto ----- photo: {}", photo);
        photo.put("photo", photoBase64);
        photo.remove("EXAMS_PHOTO");
        photo.remove("STUDENT_ID");
        JSONObject json = JSONUtil.parseObj(photo);
        String body = json.toString();
        log.info("----- uploadPhoto ----- body: {}", body);
        // The token goes in the Blade-Auth header and the raw response text is returned.
        String result = HttpRequest.post(uploadUrl).header("Blade-Auth", token).body(body).execute().body();
        log.info("----- uploadPhoto -----  studentNo: {}, result: {}", photo.get("serialNo"), result);
        return result;
    }
}
