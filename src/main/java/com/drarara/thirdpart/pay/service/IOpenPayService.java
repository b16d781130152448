package com.drarara.thirdpart.pay.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.drarara.thirdpart.entity.ExtDataPayDetail;

import org.springblade.core.tool.api.R;

/**
 * 三方系统推送开放接口
 */
public interface IOpenPayService extends IService<ExtDataPayDetail> {

    /**
     * 对外接口：保存缴费明细数据
     * @param request
     * @return
     */
    public R savePayDetails(String request);

}
