/*
 * Replaces the stored payment details for one identifier and school year with the pushed list. The
 * JSON carries the two keys at the top level and the rows under payList. Every row is stamped with
 * both keys, all existing rows for that pair are deleted, and the new list is batch-inserted. Both
 * steps run in one transaction, so an exception during the insert also undoes the delete.
 */
package com.drarara.thirdpart.pay.service.impl;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.drarara.thirdpart.entity.ExtDataPayDetail;
import com.drarara.thirdpart.pay.mapper.ExtDataPayDetailMapper;
import com.drarara.thirdpart.pay.service.IOpenPayService;

import java.util.List;
import java.util.Objects;

import org.springblade.core.tool.api.R;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 三方系统推送数据开放接口
 */
@Service
public class OpenPayServiceImpl extends ServiceImpl<ExtDataPayDetailMapper, ExtDataPayDetail> implements IOpenPayService {
    @Override
    @Transactional(rollbackFor = Exception.class)
    public R savePayDetails(String request) {

        JSONObject object = JSONUtil.parseObj(request);
        String identifier = object.getStr("identifier");
        String schoolYear = object.getStr("schoolYear");
        JSONArray payArray = object.getJSONArray("payList");
        List<ExtDataPayDetail> payList = JSONUtil.toList(payArray, ExtDataPayDetail.class);
        // An empty payList passes this check, so a push with no rows clears the existing data for
        // that pair.
        if (StrUtil.hasBlank(identifier, schoolYear) || Objects.isNull(payList)) return R.fail("业务参数错误");

        // Top-level values overwrite any identifier or school year given inside individual rows.
        payList.forEach(item -> {
            item.setIdentifier(identifier);
            item.setSchoolYear(schoolYear);
        });

        // 先清除历史数据，再保存
        remove(Wrappers.<ExtDataPayDetail>lambdaQuery()
                .eq(ExtDataPayDetail::getIdentifier, identifier)
                .eq(ExtDataPayDetail::getSchoolYear, schoolYear)
        );

        boolean result = saveBatch(payList);
        return R.status(result);
    }
}
