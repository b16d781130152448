/*
 * Serves the authorisation-record sync, save and paging endpoints under /v1/api/dormitorya, the
 * same prefix that DormItoryAController uses, and passes every request to
 * IDormItoryAndOutIdAService. No endpoint here carries a PreAuth check. recordPage forwards its
 * filter without the student-number length check that the unsuffixed controller applies. Sub-paths
 * must not collide with DormItoryAController's, because Spring fails on two identical mappings.
 */
package com.drarara.thirdpart.dormitory.controller;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.drarara.thirdpart.dormitory.service.IDormItoryAndOutIdAService;
import com.drarara.thirdpart.dormitory.vo.DormItoryAndOutIdVO;
import com.drarara.thirdpart.dormitory.vo.DormItoryRecordVO;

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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/api/dormitorya")
@AllArgsConstructor
@Api(value = "同步授权信息", tags = "同步授权信息")
public class DormItoryAndOutIdAController extends BladeController{

    private IDormItoryAndOutIdAService dormItoryAndOutIdAService;

    @GetMapping("/createItoryAndOutId")
    @ApiOperationSupport(order = 1)
    @ApiOperation(value = "同步授权信息", notes = "同步授权信息")
    public R createItoryAndOutId(){
        // The service's R goes back as is, so its status and data come straight from the service.
        return dormItoryAndOutIdAService.createItoryAndOutId();
    }

    @GetMapping("/saveItoryAndOutId")
    @ApiOperationSupport(order = 1)
    @ApiOperation(value = "授权信息接口", notes = "授权信息接口")
    public R saveItoryAndOutId(@RequestParam("outId") String outId,
                               @RequestParam("dormCode") String dormCode,
                               @RequestParam("ioType") String ioType){
        // outId, dormCode and ioType are all required request parameters; the fixed success
        // message follows whenever this call returns without throwing.
        dormItoryAndOutIdAService.saveItoryAndOutId(outId,dormCode,ioType);
        return R.success("授权完成");
    }

    /**
     * 授权信息同步查看 页面
     */
    @ApiLog("授权信息同步查看页面")
    @GetMapping("/outidPage")
    @ApiOperationSupport(order = 2)
    @ApiOperation(value = "授权信息同步查看页面", notes = "")
    public R<IPage<DormItoryAndOutIdVO>> page(DormItoryAndOutIdVO vo , Query query) {
        // The Query's paging fields become a MyBatis-Plus page through Condition.getPage, and the
        // bound VO acts as the filter.
        IPage<DormItoryAndOutIdVO> pages = dormItoryAndOutIdAService.selectDormItoryAndOutIdPage(Condition.getPage(query), vo);
        return R.data(pages);
    }

    /**
     * 刷卡数据查看 页面
     */
    @ApiLog("刷卡数据查看页面")
    @GetMapping("/recordPage")
    @ApiOperationSupport(order = 2)
    @ApiOperation(value = "刷卡数据查看页面", notes = "")
    public R<IPage<DormItoryRecordVO>> recordPage(DormItoryRecordVO vo , Query query) {
        // Any student number, including an empty or one-character one, is handed to the service
        // without a length check.
        IPage<DormItoryRecordVO> pages = dormItoryAndOutIdAService.recordPage(Condition.getPage(query), vo);
        return R.data(pages);
    }

    @GetMapping("/createItoryAndOutIdAuto")
    @ApiOperationSupport(order = 13)
    @ApiOperation(value = "同步授权信息定时任务", notes = "同步授权信息定时任务")
    public R createItoryAndOutIdAuto() {
        // The call's result is not used; the response only says that the scheduled sync finished.
        dormItoryAndOutIdAService.createItoryAndOutIdAuto();
        return R.success("同步授权信息完成");
    }
}
