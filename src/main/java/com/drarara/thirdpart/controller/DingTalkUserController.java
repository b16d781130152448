/*
 * Exposes HTTP endpoints under /dingtalkuser to read and maintain records that pair an account
 * with a DingTalk user id, backed by IDingTalkUserService. The list endpoint builds its own lambda
 * query with fuzzy matches on both fields instead of exact field matches. Detail and list convert
 * entities with DingTalkUserWrapper, and page returns the service's view objects. Writes use the
 * generic save, updateById, saveOrUpdate and removeByIds.
 */
package com.drarara.thirdpart.controller;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.drarara.thirdpart.entity.DingTalkUser;
import com.drarara.thirdpart.service.IDingTalkUserService;
import com.drarara.thirdpart.vo.DingTalkUserVO;
import com.drarara.thirdpart.wrapper.DingTalkUserWrapper;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.validation.Valid;

import lombok.AllArgsConstructor;

import org.springblade.core.boot.ctrl.BladeController;
import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.mp.support.Condition;
import org.springblade.core.mp.support.Query;
import org.springblade.core.tool.api.R;
import org.springblade.core.tool.utils.Func;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 钉钉用户绑定信息表 控制器
 *
 */
@RestController
@RequestMapping("/dingtalkuser")
@AllArgsConstructor
@Api(value = "钉钉用户绑定信息表", tags = "钉钉用户绑定信息接口")
public class DingTalkUserController extends BladeController {

	private IDingTalkUserService dingTalkUserService;

	/**
	 * 详情
	 */
	@GetMapping("/detail")
	@ApiOperationSupport(order = 1)
	@ApiOperation(value = "钉钉用户绑定信息详情", notes = "传入dingTalkUser")
	@ApiLog("钉钉用户绑定信息详情")
	public R<DingTalkUser> detail(DingTalkUser dingTalkUser) {
		// Every non-null field bound from the request becomes an equality condition, and getOne
		// expects at most one matching row.
		DingTalkUser detail = dingTalkUserService.getOne(Condition.getQueryWrapper(dingTalkUser));
		DingTalkUserVO vo = DingTalkUserWrapper.build().entityVO(detail);
		return R.data(vo);
	}

	/**
	 * 分页
	 */
	@GetMapping("/list")
	@ApiOperationSupport(order = 2)
	@ApiOperation(value = "钉钉用户绑定信息分页", notes = "传入dingTalkUser")
	@ApiLog("钉钉用户绑定信息分页")
	public R<IPage<DingTalkUserVO>> list(DingTalkUser dingTalkUser, Query query) {
		// Each like clause is added only when its value is not blank, so null, empty or
		// whitespace-only values are skipped. With no filters, every row is paged. account=ab
		// matches any account containing ab, as in LIKE '%ab%'.
		LambdaQueryWrapper<DingTalkUser> wrapper = Wrappers.<DingTalkUser>lambdaQuery()
				.like(StrUtil.isNotBlank(dingTalkUser.getAccount()), DingTalkUser::getAccount, dingTalkUser.getAccount())
				.like(StrUtil.isNotBlank(dingTalkUser.getDingTalkUserId()), DingTalkUser::getDingTalkUserId, dingTalkUser.getDingTalkUserId());
		// Condition.getPage builds the page request from the current page and size in Query.
		IPage<DingTalkUser> pages = dingTalkUserService.page(Condition.getPage(query), wrapper);
		// Converts each entity to a view object and keeps the page totals and size.
		IPage<DingTalkUserVO> pageVo = DingTalkUserWrapper.build().pageVO(pages);
		return R.data(pageVo);
	}

	/**
	 * 自定义分页
	 */
	@GetMapping("/page")
	@ApiOperationSupport(order = 3)
	@ApiOperation(value = "钉钉用户绑定信息分页", notes = "传入dingTalkUser")
	@ApiLog("钉钉用户绑定信息分页")
	public R<IPage<DingTalkUserVO>> page(DingTalkUserVO dingTalkUser, Query query) {
		// The service builds the view objects, so they are returned without conversion.
		IPage<DingTalkUserVO> pages = dingTalkUserService.selectDingTalkUserPage(Condition.getPage(query), dingTalkUser);
		return R.data(pages);
	}

	/**
	 * 新增
	 */
	@PostMapping("/save")
	@ApiOperationSupport(order = 4)
	@ApiOperation(value = "新增钉钉用户绑定信息", notes = "传入dingTalkUser")
	@ApiLog("新增钉钉用户绑定信息")
	public R save(@Valid @RequestBody DingTalkUser dingTalkUser) {
		// @Valid rejects a body that breaks its constraints before save runs.
		return R.status(dingTalkUserService.save(dingTalkUser));
	}

	/**
	 * 修改
	 */
	@PostMapping("/update")
	@ApiOperationSupport(order = 5)
	@ApiOperation(value = "修改钉钉用户绑定信息", notes = "传入dingTalkUser")
	@ApiLog("修改钉钉用户绑定信息")
	public R update(@Valid @RequestBody DingTalkUser dingTalkUser) {
		// Updates the row whose primary key is in the body.
		return R.status(dingTalkUserService.updateById(dingTalkUser));
	}

	/**
	 * 新增或修改
	 */
	@PostMapping("/submit")
	@ApiOperationSupport(order = 6)
	@ApiOperation(value = "新增或修改钉钉用户绑定信息", notes = "传入dingTalkUser")
	@ApiLog("新增或修改钉钉用户绑定信息")
	public R submit(@Valid @RequestBody DingTalkUser dingTalkUser) {
		// The generic saveOrUpdate inserts when the body has no id or no row has that id, and
		// updates otherwise.
		return R.status(dingTalkUserService.saveOrUpdate(dingTalkUser));
	}

	
	/**
	 * 删除
	 */
	@PostMapping("/remove")
	@ApiOperationSupport(order = 8)
	@ApiOperation(value = "删除钉钉用户绑定信息", notes = "传入ids")
	@ApiLog("微信公众号，账号绑定，删除")
	public R remove(@ApiParam(value = "主键集合", required = true) @RequestParam String ids) {
		// Parses ids such as 3,8 into [3, 8] and passes them to the generic removeByIds, not to
		// the deleteLogic that the other controllers call.
		return R.status(dingTalkUserService.removeByIds(Func.toLongList(ids)));
	}

}
