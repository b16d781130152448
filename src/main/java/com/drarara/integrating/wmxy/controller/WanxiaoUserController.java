/*
 * Admin CRUD endpoints over WanxiaoUser binding records, each delegating to IWanxiaoUserService.
 * detail and list build a query from the request-bound entity and turn the results into view
 * objects through WanxiaoUserWrapper, while the custom page returns the view objects the service
 * produces. Removal deletes ids one by one, reports success and failure counts, and then clears
 * the "thirdpart" cache so stale binding lookups are dropped.
 */
package com.drarara.integrating.wmxy.controller;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.drarara.integrating.wmxy.entity.WanxiaoUser;
import com.drarara.integrating.wmxy.service.IWanxiaoUserService;
import com.drarara.integrating.wmxy.vo.WanxiaoUserVO;
import com.drarara.integrating.wmxy.wrapper.WanxiaoUserWrapper;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import javax.validation.Valid;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.boot.ctrl.BladeController;
import org.springblade.core.cache.utils.CacheUtil;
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
 * @description: 控制器
 */
@RestController
@AllArgsConstructor
@RequestMapping("/wanxiaouser")
@Api(value = "", tags = "接口")
public class WanxiaoUserController extends BladeController {
    private static final Logger log = LoggerFactory.getLogger(WanxiaoUserController.class);

    /**
     * Final and set through the Lombok all-args constructor.
     */
    private final IWanxiaoUserService wanxiaoUserService;

    /**
     * 详情
     */
    @ApiLog("详情 ")
    @GetMapping("/detail")
    @ApiOperationSupport(order = 1)
    @ApiOperation(value = "详情", notes = "传入wanxiaoUser")
    public R<WanxiaoUserVO> detail(WanxiaoUser wanxiaoUser) {
        // MyBatis-Plus getOne throws by default when the query matches more than one row, so the
        // filter fields must identify a single record.
        WanxiaoUser detail = wanxiaoUserService.getOne(Condition.getQueryWrapper(wanxiaoUser));
        return R.data(WanxiaoUserWrapper.build().entityVO(detail));
    }

    /**
     * 分页
     */
    @ApiLog("分页 ")
    @GetMapping("/list")
    @ApiOperationSupport(order = 2)
    @ApiOperation(value = "分页", notes = "传入wanxiaoUser")
    public R<IPage<WanxiaoUserVO>> list(WanxiaoUser wanxiaoUser, Query query) {
        // Condition.getPage turns the paging parameters in Query into the page object that the
        // service fills.
        IPage<WanxiaoUser> pages = wanxiaoUserService.page(Condition.getPage(query), Condition.getQueryWrapper(wanxiaoUser));
        return R.data(WanxiaoUserWrapper.build().pageVO(pages));
    }

    /**
     * 自定义分页
     */
    @ApiLog("自定义分页 ")
    @GetMapping("/page")
    @ApiOperationSupport(order = 3)
    @ApiOperation(value = "分页", notes = "传入wanxiaoUser")
    public R<IPage<WanxiaoUserVO>> page(WanxiaoUserVO wanxiaoUser, Query query) {
        log.info("vo=" + wanxiaoUser.toString());
        // The custom select already yields view objects, so no wrapper conversion is applied here.
        IPage<WanxiaoUserVO> pages = wanxiaoUserService.selectWanxiaoUserPage(Condition.getPage(query), wanxiaoUser);
        return R.data(pages);
    }

    /**
     * 新增
     */
    @ApiLog("新增 ")
    @PostMapping("/save")
    @ApiOperationSupport(order = 4)
    @ApiOperation(value = "新增", notes = "传入wanxiaoUser")
    public R save(@Valid @RequestBody WanxiaoUser wanxiaoUser) {
        return R.status(wanxiaoUserService.save(wanxiaoUser));
    }

    /**
     * 修改
     */
    @ApiLog("修改 ")
    @PostMapping("/update")
    @ApiOperationSupport(order = 5)
    @ApiOperation(value = "修改", notes = "传入wanxiaoUser")
    public R update(@Valid @RequestBody WanxiaoUser wanxiaoUser) {
        // updateById needs the primary key in the body; without it nothing is matched.
        return R.status(wanxiaoUserService.updateById(wanxiaoUser));
    }

    /**
     * 新增或修改
     */
    @ApiLog("新增或修改 ")
    @PostMapping("/submit")
    @ApiOperationSupport(order = 6)
    @ApiOperation(value = "新增或修改", notes = "传入wanxiaoUser")
    public R submit(@Valid @RequestBody WanxiaoUser wanxiaoUser) {
        // MyBatis-Plus saveOrUpdate inserts when the id is null and otherwise updates the existing
        // row, or inserts if none exists.
        return R.status(wanxiaoUserService.saveOrUpdate(wanxiaoUser));
    }


    /**
     * 删除
     */
    @ApiLog("删除 ")
    @PostMapping("/remove")
    @ApiOperationSupport(order = 7)
    @ApiOperation(value = "删除", notes = "传入ids")
    public R remove(@ApiParam(value = "主键集合", required = true) @RequestParam String ids) {
        int cntSuccess = 0;
        int cntFail = 0;
        // ids is a comma-separated string parsed into longs, e.g. "1,2,3" gives three ids.
        List<Long> idList = Func.toLongList(ids);
        // Each id is deleted on its own so one failure does not stop the rest; with "1,2,3" where
        // id 2 fails the message reports 2 deleted and 1 failed.
        for (Long id : idList) {
            boolean res = wanxiaoUserService.deleteById(id);
            if (res) {
                cntSuccess++;
            } else {
                cntFail++;
            }
        }
        // 清理万校用户绑定的 Redis 缓存
        CacheUtil.clear("thirdpart");
        // The fixed reason text for failures is appended whatever the counts, including when
        // nothing failed.
        return R.success(StrUtil.format("操作成功，删除{}条，失败{}条 ({})", cntSuccess, cntFail, "数据已被使用，不可删除"));
    }
}
