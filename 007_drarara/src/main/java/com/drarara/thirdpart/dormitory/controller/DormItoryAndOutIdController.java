/*
 * Exposes two GET endpoints under /v1/api/dormitory that delegate to the authorization service.
 * One relays the service's own reply for a sync; the other passes three required query parameters
 * on and answers with a fixed success message.
 */
package com.drarara.thirdpart.dormitory.controller;

import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.drarara.thirdpart.dormitory.service.IDormItoryAndOutIdService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import lombok.AllArgsConstructor;

import org.springblade.core.boot.ctrl.BladeController;
import org.springblade.core.tool.api.R;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/api/dormitory")
@AllArgsConstructor
@Api(value = "同步授权信息", tags = "同步授权信息")
public class DormItoryAndOutIdController extends BladeController {
    /**
     * Injected through the Lombok-generated constructor.
     */
    private IDormItoryAndOutIdService dormItoryAndOutIdService;

    @GetMapping("/createItoryAndOutId")
    @ApiOperationSupport(order = 1)
    @ApiOperation(value = "同步授权信息", notes = "同步授权信息")
    public R createItoryAndOutId() {
        // Returns the service's result unchanged, so status and message come from the service.
        return this.dormItoryAndOutIdService.createItoryAndOutId();
    }

    @ApiOperationSupport(order = 1)
    @ApiOperation(value = "授权信息接口", notes = "授权信息接口")
    @GetMapping({"/saveItoryAndOutId"})
    public R saveItoryAndOutId(@RequestParam("outId") String outId, @RequestParam("dormCode") String dormCode, @RequestParam("ioType") String ioType) {
        // The fixed reply is built only after this returns, so a thrown exception replaces it.
        this.dormItoryAndOutIdService.saveItoryAndOutId(outId, dormCode, ioType);
        return R.success("授权完成");
    }
}
