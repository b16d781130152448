/*
 * Exposes one POST endpoint that starts a push of student photos to the school-level face
 * platform, taking the photo type as a required request parameter and returning the service's R
 * result unchanged. Term lookup, configuration checks, token retrieval and the per-student uploads
 * all happen in the injected service.
 */
package com.drarara.integrating.aiface.controller;

import cn.hutool.core.lang.Assert;

import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.drarara.integrating.aiface.service.ISchoolFaceService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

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
 * 校级人脸平台
 */
@RestController
@RequestMapping("/v1/api/aiface/school")
@Api(value = "校级人脸平台", tags = "校级人脸平台对接api")
public class SchoolFaceContrller extends BladeController {

    private static final Logger log = LoggerFactory.getLogger(SchoolFaceContrller.class);

    @Autowired
    private ISchoolFaceService schoolFaceService;


    /**
     * 给校级人脸平台同步学生照片(默认只同步本届)
     *
     * @param photoType 照片类型
     */
    @ApiLog("给校级人脸平台同步学生照片")
    @PostMapping("/photo/sync")
    @ApiOperationSupport(order = 1)
    @ApiOperation(value = "给校级人脸平台同步学生照片", notes = "传入照片类型")
    public R syncPhoto(@RequestParam String photoType) {
        // Hutool's Assert throws IllegalArgumentException for null, empty or whitespace-only text,
        // so a blank type never reaches the service; a valid type is sent as typeId with every
        // photo.
        Assert.notBlank(photoType,"照片类型不能为空");
        return schoolFaceService.syncPhoto(photoType);
    }

}
