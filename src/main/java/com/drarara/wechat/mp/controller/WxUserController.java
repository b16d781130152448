/*
 * REST endpoints under /mp/wxUser for user binding records, each delegating to the injected
 * service. The detail and list reads turn stored entities into view objects through WxUserWrapper,
 * while page gets view objects straight from the service. Writes answer with R.status, which
 * reports only whether the service call succeeded.
 */
package com.drarara.wechat.mp.controller;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.drarara.wechat.mp.entity.WxUser;
import com.drarara.wechat.mp.service.IWxUserService;
import com.drarara.wechat.mp.vo.WxUserVO;
import com.drarara.wechat.mp.wrapper.WxUserWrapper;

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
 * 用户绑定信息表 控制器
 *
 */
@RestController
@RequestMapping("/mp/wxUser")
@AllArgsConstructor
@Api(value = "用户绑定信息表", tags = "用户绑定信息接口")
public class WxUserController extends BladeController {

    /**
     * Supplied through the Lombok-generated constructor, which takes every instance field, so
     * Spring injects it even though it is not final.
     */
    private IWxUserService wechatUserService;


    @ApiLog("用户绑定信息详情")
    @GetMapping("/detail")
    @ApiOperationSupport(order = 1)
    @ApiOperation(value = "用户绑定信息详情", notes = "传入wechatUser")
    public R<WxUser> detail(WxUser wechatUser) {
        // Filters by the fields bound from the request parameters; if several rows match, getOne
        // fails instead of picking one.
        WxUser detail = wechatUserService.getOne(Condition.getQueryWrapper(wechatUser));
        WxUserVO vo = WxUserWrapper.build().entityVO(detail);
        return R.data(vo);
    }

    @ApiLog("用户绑定信息分页")
    @GetMapping("/list")
    @ApiOperationSupport(order = 2)
    @ApiOperation(value = "用户绑定信息分页", notes = "传入wechatUser")
    public R<IPage<WxUserVO>> list(WxUser wechatUser, Query query) {
        // Each like filter is added only when its value is non-blank, and the filters are ANDed
        // with wildcards on both sides; account=ab with an empty openId gives account LIKE '%ab%'
        // and no openId condition.
        IPage<WxUser> pages = wechatUserService.page(Condition.getPage(query), Wrappers.<WxUser>lambdaQuery()
                .like(StrUtil.isNotBlank(wechatUser.getAccount()), WxUser::getAccount, wechatUser.getAccount())
                .like(StrUtil.isNotBlank(wechatUser.getOpenId()), WxUser::getOpenId, wechatUser.getOpenId()));
        // Converts each record on the page to a view object and keeps the paging totals.
        IPage<WxUserVO> pageVo = WxUserWrapper.build().pageVO(pages);
        return R.data(pageVo);
    }


    @ApiLog("用户绑定信息分页")
    @GetMapping("/page")
    @ApiOperationSupport(order = 3)
    @ApiOperation(value = "用户绑定信息分页", notes = "传入wechatUser")
    public R<IPage<WxUserVO>> page(WxUserVO wechatUser, Query query) {
        // Unlike list, the service query already returns view objects, so no wrapper conversion
        // follows.
        IPage<WxUserVO> pages = wechatUserService.selectWechatUserPage(Condition.getPage(query), wechatUser);
        return R.data(pages);
    }


    @ApiLog("新增用户绑定信息")
    @PostMapping("/save")
    @ApiOperationSupport(order = 4)
    @ApiOperation(value = "新增用户绑定信息", notes = "传入wechatUser")
    public R save(@Valid @RequestBody WxUser wechatUser) {
        // @Valid rejects a body that breaks its constraints before the service runs; R.status maps
        // the boolean result to a success or failure response.
        return R.status(wechatUserService.save(wechatUser));
    }


    @ApiLog("修改用户绑定信息")
    @PostMapping("/update")
    @ApiOperationSupport(order = 5)
    @ApiOperation(value = "修改用户绑定信息", notes = "传入wechatUser")
    public R update(@Valid @RequestBody WxUser wechatUser) {
        return R.status(wechatUserService.updateById(wechatUser));
    }


    @ApiLog("新增或修改用户绑定信息")
    @PostMapping("/submit")
    @ApiOperationSupport(order = 6)
    @ApiOperation(value = "新增或修改用户绑定信息", notes = "传入wechatUser")
    public R submit(@Valid @RequestBody WxUser wechatUser) {
        // saveOrUpdate inserts when the id is absent or matches no row, and updates otherwise.
        return R.status(wechatUserService.saveOrUpdate(wechatUser));
    }


    @ApiLog("微信公众号，账号绑定，删除")
    @PostMapping("/remove")
    @ApiOperationSupport(order = 8)
    @ApiOperation(value = "删除用户绑定信息", notes = "传入ids")
    public R remove(@ApiParam(value = "主键集合", required = true) @RequestParam String ids) {
        // ids is a comma-separated list such as 1,2,3, which becomes the Long values 1, 2 and 3
        // for the batch delete.
        return R.status(wechatUserService.removeByIds(Func.toLongList(ids)));
    }


}
