/*
 * REST endpoints for a face-recognition platform, all under /v1/api/aiface. Photo checking is the
 * only endpoint with its own logic: it fetches the photo from a URL, reads the platform secret key
 * from configuration, signs the photo with that key and passes the file and signature to the
 * record service. Adding and removing visitors and receiving recognition records forward their
 * request parameters unchanged to the same service.
 */
package com.drarara.integrating.aiface.controller;

import cn.hutool.core.util.StrUtil;

import com.drarara.integrating.aiface.service.IAiFaceRecordService;
import com.drarara.integrating.aiface.util.HMAC_SHA1;
import com.drarara.thirdpart.utils.ConfigNewUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.boot.ctrl.BladeController;
import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.tool.api.R;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: 人脸认证服务平台 对接接口
 */
@RestController
@RequestMapping("/v1/api/aiface")
@Api(value = "人脸认证服务", tags = "人脸认证服务平台对接api")
public class AiFaceContrller extends BladeController{

    private static final Logger log = LoggerFactory.getLogger(AiFaceContrller.class);

    @Autowired
    private IAiFaceRecordService iAiFaceRecordService;

    @ApiLog("照片校验")
    @PostMapping("/photocheck")
    @ApiOperation(value = "照片校验",notes = "照片校验")
    public R photocheck(@RequestParam("fileUrl") String fileUrl){
       File photo = HMAC_SHA1.getFileByUrl(fileUrl);
        String aiFaceSecretKey = ConfigNewUtils.getValueByCodeAndKey("ai_face", "ai_face_secret_key");
        // StrUtil.isBlank also catches a null key or one made only of whitespace, so signing never
        // runs without a key.
        if (StrUtil.isBlank(aiFaceSecretKey)){
            throw new RuntimeException("获取第三方 人脸识别 配置参数为空:");
        }
        // The signature covers this exact File, and the service receives the same object together
        // with it.
        String photosign = HMAC_SHA1.getPhotoSign(photo,aiFaceSecretKey);
        return iAiFaceRecordService.photoCheck(photo,photosign);
    }




    @ApiLog("访客授权信息下发")
    @PostMapping("/addVisitor")
    @ApiOperation(value = "下发访客名单",notes = "下发访客名单")
    public R addVisitor(@RequestParam("photoUrl") String photoUrl,
                        @RequestParam("name") String name,
                        @RequestParam("zjh") String zjh,
                        @RequestParam("begin") String begin,
                        @RequestParam("end") String end,
                        @RequestParam("phone") String phone,
                        @RequestParam("dept") String dept,
                        @RequestParam("bfr") String bfr,
                        @RequestParam("bfroutid") String bfroutid,
                        @RequestParam("beizhu") String beizhu,
                        @RequestParam("places") String places
    ){
        // @RequestParam makes every parameter required, so a request missing any of the eleven is
        // rejected before this call.
        return iAiFaceRecordService.addVisitor(photoUrl, name, zjh, begin, end, phone, dept, bfr, bfroutid, beizhu, places);

    }


    @ApiLog("访客授权信息移除")
    @PostMapping("/removeVisitor")
    @ApiOperation(value = "移除访客名单",notes = "移除访客名单")
    public R removeVisitor(@RequestParam("name") String name,
                        @RequestParam("zjh") String zjh){
        // The visitor to remove is identified by name together with zjh.
        return iAiFaceRecordService.removeVisitor(name, zjh);
    }


    @ApiLog("访客人脸识别记录接收")
    @PostMapping("/receiveRecord")
    @ApiOperation(value = "接收识别记录数据",notes = "接收识别记录数据")
    public String receiveRecord(@RequestParam("request_data") String request_data){
        // Returns a plain String rather than R and passes the raw request_data text to the service
        // without parsing it here.
        return iAiFaceRecordService.receiveRecord(request_data);
    }



}
