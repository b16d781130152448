/*
 * Exposes GET endpoints under /v1/api/dormitory that trigger dormitory resource synchronisation,
 * page through the synced records and remove them, delegating each to IDormItoryService. Unlike
 * DormItoryAndOutIdController, which shares this prefix, none of these endpoints carries a PreAuth
 * check. The sub-paths of the two classes must stay distinct, or Spring rejects the duplicate
 * mapping at startup.
 */
package com.drarara.thirdpart.dormitory.controller;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.drarara.thirdpart.dormitory.service.IDormItoryService;
import com.drarara.thirdpart.dormitory.vo.DormItoryVO;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import lombok.AllArgsConstructor;

import org.springblade.core.boot.ctrl.BladeController;
import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.mp.support.Condition;
import org.springblade.core.mp.support.Query;
import org.springblade.core.tool.api.R;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/api/dormitory")
@AllArgsConstructor
@Api(value = "同步资源信息", tags = "同步资源信息")
public class DormItoryController extends BladeController {

    private IDormItoryService dormItoryService;


    @GetMapping("/createDormItory")
    @ApiOperationSupport(order = 1)
    @ApiOperation(value = "同步所有资源信息", notes = "同步所有资源信息")
    public R createDormItory(){
        // Any service result is ignored; the fixed success message is sent once the call returns
        // without throwing.
        dormItoryService.createDormItory();
        return R.success("同步完成");
    }

    @GetMapping("/createDormItoryAuto")
    @ApiOperationSupport(order = 1)
    @ApiOperation(value = "同步所有资源信息", notes = "同步所有资源信息")
    public R createDormItoryAuto(){
        dormItoryService.createDormItoryAuto();
        return R.success("同步完成");
    }

    /**
     * 宿舍资源同步查看 页面
     */
    @ApiLog("宿舍资源同步查看页面")
    @GetMapping("/page")
    @ApiOperationSupport(order = 2)
    @ApiOperation(value = "宿舍资源同步查看页面", notes = "")
    public R<IPage<DormItoryVO>> page(DormItoryVO dormItory, Query query) {
        // Condition.getPage builds a MyBatis-Plus page from the Query's paging fields, and the
        // bound DormItoryVO is passed on as the filter.
        IPage<DormItoryVO> pages = dormItoryService.selectDormItoryPage(Condition.getPage(query), dormItory);
        return R.data(pages);
    }

    /**
     * 删除
     */
    @ApiLog("删除")
    @GetMapping("/remove")
    @ApiOperationSupport(order = 3)
    @ApiOperation(value = "删除", notes = "传入ids")
    public R remove() {
        // R.status turns realDel's boolean into a success or failure response. The endpoint takes
        // no parameters, so the service decides what is removed.
        return R.status(dormItoryService.realDel());
    }
}
