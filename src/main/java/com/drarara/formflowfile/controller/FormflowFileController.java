/*
 * Provides generic create, read, update and delete endpoints for FormflowFile records, all
 * delegating to IFormflowFileService. Query parameters bind into an entity, which Condition turns
 * into a query wrapper; paging parameters bind into Query. Read results are wrapped into
 * FormflowFileVO by FormflowFileWrapper, except for /page, where the service query already returns
 * VOs.
 */
package com.drarara.formflowfile.controller;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.drarara.formflowfile.entity.FormflowFile;
import com.drarara.formflowfile.service.IFormflowFileService;
import com.drarara.formflowfile.vo.FormflowFileVO;
import com.drarara.formflowfile.wrapper.FormflowFileWrapper;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.validation.Valid;

import lombok.AllArgsConstructor;
import org.springblade.core.boot.ctrl.BladeController;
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
* 文件表
**/
@RestController
@RequestMapping("/formflowfile")
@Api(value = "文件表", tags = "文件表接口")
@AllArgsConstructor
public class FormflowFileController extends BladeController {

    /**
     * Injected through the Lombok-generated constructor and shared by every endpoint.
     */
    private IFormflowFileService formflowFileService;


    @GetMapping("/detail")
    @ApiOperationSupport(order = 1)
    @ApiOperation(value = "详情", notes = "传入formflowFile")
    public R<FormflowFileVO> detail(FormflowFile formflowFile) {
        // The bound entity becomes the query filter. MyBatis-Plus getOne with a wrapper throws
        // when more than one row matches, so the filter must identify a single record.
        FormflowFile detail = formflowFileService.getOne(Condition.getQueryWrapper(formflowFile));
        return R.data(FormflowFileWrapper.build().entityVO(detail));
    }

    @GetMapping("/list")
    @ApiOperationSupport(order = 2)
    @ApiOperation(value = "分页", notes = "传入formflowFile")
    public R<IPage<FormflowFileVO>> list(FormflowFile formflowFile, Query query) {
        // Uses the generic paged query and converts each entity to a VO afterwards.
        IPage<FormflowFile> pages = formflowFileService.page(Condition.getPage(query), Condition.getQueryWrapper(formflowFile));
        return R.data(FormflowFileWrapper.build().pageVO(pages));
    }

    @GetMapping("/page")
    @ApiOperationSupport(order = 3)
    @ApiOperation(value = "分页", notes = "传入formflowFile")
    public R<IPage<FormflowFileVO>> page(FormflowFileVO formflowFile, Query query) {
        // Calls the service's own page query, which takes the VO as its filter. Its results need
        // no wrapping.
        IPage<FormflowFileVO> pages = formflowFileService.selectFormflowFilePage(Condition.getPage(query), formflowFile);
        return R.data(pages);
    }

    @PostMapping("/save")
    @ApiOperationSupport(order = 4)
    @ApiOperation(value = "新增", notes = "传入formflowFile")
    public R save(@Valid @RequestBody FormflowFile formflowFile) {
        // R.status turns the boolean result into a success or failure response.
        return R.status(formflowFileService.save(formflowFile));
    }

    @PostMapping("/update")
    @ApiOperationSupport(order = 5)
    @ApiOperation(value = "修改", notes = "传入formflowFile")
    public R update(@Valid @RequestBody FormflowFile formflowFile) {
        // Updates the row whose id is in the body, so an id is required.
        return R.status(formflowFileService.updateById(formflowFile));
    }

    @PostMapping("/submit")
    @ApiOperationSupport(order = 6)
    @ApiOperation(value = "新增或修改", notes = "传入formflowFile")
    public R submit(@Valid @RequestBody FormflowFile formflowFile) {
        // saveOrUpdate inserts when the body has no id. When an id is present, it updates the
        // existing row.
        return R.status(formflowFileService.saveOrUpdate(formflowFile));
    }

    @PostMapping("/remove")
    @ApiOperationSupport(order = 7)
    @ApiOperation(value = "逻辑删除", notes = "传入ids")
    public R remove(
            @ApiParam(value = "主键集合", required = true)
            @RequestParam String ids) {
        // ids is a comma-separated string, so "1,2,3" becomes the list [1, 2, 3]. Unlike the
        // delete endpoint in ApiUploadController, this touches only the table and not storage.
        return R.status(formflowFileService.removeByIds(Func.toLongList(ids)));
    }


}
