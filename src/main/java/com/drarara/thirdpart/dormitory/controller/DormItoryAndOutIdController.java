/*
 * Exposes GET endpoints under /v1/api/dormitory that pass work to the dormitory authorization
 * service: starting a synchronization, saving one authorization from request parameters, and
 * paging authorization and card-swipe records. Each paging handler builds a page from the Query
 * with Condition.getPage and wraps the service's IPage in R.data. The only state is the injected
 * service.
 */
package com.drarara.thirdpart.dormitory.controller;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.drarara.thirdpart.dormitory.service.IDormItoryAndOutIdService;
import com.drarara.thirdpart.dormitory.vo.DormItoryAndOutIdVO;
import com.drarara.thirdpart.dormitory.vo.DormItoryRecordVO;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import lombok.AllArgsConstructor;

import org.springblade.core.boot.ctrl.BladeController;
import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.mp.support.Condition;
import org.springblade.core.mp.support.Query;
import org.springblade.core.secure.annotation.PreAuth;
import org.springblade.core.tool.api.R;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 授权信息同步控制层
 *
 */
@RestController
@RequestMapping("/v1/api/dormitory")
@Api(value = "同步授权信息", tags = "同步授权信息")
@AllArgsConstructor
public class DormItoryAndOutIdController extends BladeController {

	private IDormItoryAndOutIdService dormItoryAndOutIdService;

	@PreAuth("permissionAllV2()")
	@GetMapping("/createItoryAndOutId")
	@ApiOperationSupport(order = 1)
	@ApiOperation(value = "同步授权信息", notes = "同步授权信息")
	public R createItoryAndOutId() {
		// The service's R is returned as is, so the service decides the response code and message.
		return dormItoryAndOutIdService.createItoryAndOutId();
	}

	@PreAuth("permissionAllV2()")
	@GetMapping("/saveItoryAndOutId")
	@ApiOperationSupport(order = 1)
	@ApiOperation(value = "授权信息接口", notes = "授权信息接口")
	public R saveItoryAndOutId(@RequestParam(name = "outId") String outId,@RequestParam(name = "dormCode") String dormCode,@RequestParam(name = "ioType") String ioType) {
		// Any result from the service is discarded, so the reply is the fixed success message
		// unless the service throws.
		dormItoryAndOutIdService.saveItoryAndOutId(outId, dormCode,ioType);
		return R.success("授权完成");
	}

	/**
	 * 分页
	 */
	@PreAuth("permissionAllV2()")
	@ApiLog("授权信息同步查看页面")
	@GetMapping("/outidPage")
	@ApiOperationSupport(order = 2)
	@ApiOperation(value = "授权信息同步查看页面", notes = "")
	public R<IPage<DormItoryAndOutIdVO>> page(DormItoryAndOutIdVO vo, Query query) {
		IPage<DormItoryAndOutIdVO> pages = dormItoryAndOutIdService.selectDormItoryAndOutIdPage(Condition.getPage(query), vo);
		return R.data(pages);
	}

	/**
	 * 分页
	 */
	@PreAuth("permissionAllV2()")
	@ApiLog("刷卡数据查看页面")
	@GetMapping("/recordPage")
	@ApiOperationSupport(order = 2)
	@ApiOperation(value = "刷卡数据查看页面", notes = "")
	public R<IPage<DormItoryRecordVO>> recordPage(DormItoryRecordVO vo, Query query) {
		// A non-null studentNo shorter than two characters is rejected before querying, e.g. "7"
		// or "" fails; a null value skips this check.
		if (vo.getStudentNo() != null &&  vo.getStudentNo().length() < 2) {
			return R.fail("学号、姓名模糊搜索不能少于2个字符");
		}
		IPage<DormItoryRecordVO> pages = dormItoryAndOutIdService.recordPage(Condition.getPage(query), vo);
		return R.data(pages);
	}


	@GetMapping("/createItoryAndOutIdAuto")
	@ApiOperationSupport(order = 13)
	@ApiOperation(value = "同步授权信息定时任务", notes = "同步授权信息定时任务")
	public R createItoryAndOutIdAuto() {
		// The reply is the fixed success message unless the service call throws.
		dormItoryAndOutIdService.createItoryAndOutIdAuto();
		return R.success("同步授权信息完成");
	}


	@PreAuth("permissionAllV2()")
	@ApiLog("刷卡数据查看页面")
	@GetMapping("/dormRecordPage")
	@ApiOperationSupport(order = 2)
	@ApiOperation(value = "刷卡数据查看页面", notes = "")
	public R<IPage<DormItoryRecordVO>> dormRecordPage(DormItoryRecordVO vo, Query query) {
		// This handler applies no minimum-length check to studentNo, unlike recordPage.
		IPage<DormItoryRecordVO> pages = dormItoryAndOutIdService.dormRecordPage(Condition.getPage(query), vo);
		return R.data(pages);
	}

}
