/*
 * Exposes a GET endpoint under /v1/api/dormitory that triggers the resource sync in the injected
 * service and then replies with a fixed success message.
 */
package com.drarara.thirdpart.dormitory.controller;

import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.drarara.thirdpart.dormitory.service.IDormItoryService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import lombok.AllArgsConstructor;

import org.springblade.core.boot.ctrl.BladeController;
import org.springblade.core.tool.api.R;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/api/dormitory")
@AllArgsConstructor
@Api(value = "同步资源信息", tags = "同步资源信息")
public class DormItoryController extends BladeController {
    /**
     * Injected through the Lombok-generated constructor.
     */
    private IDormItoryService dormItoryService;

    @GetMapping("/createDormItory")
    @ApiOperationSupport(order = 1)
    @ApiOperation(value = "同步所有资源信息", notes = "同步所有资源信息")
    public R createDormItory() {
        // Any result of the service is ignored; the success reply depends only on this call
        // returning without an exception.
        this.dormItoryService.createDormItory();
        return R.success("同步完成");
    }

}
