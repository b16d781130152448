package com.drarara.thirdpart.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.io.Serializable;

@ApiModel(value = "数据资产请求对象", description = "数据资产请求对象")
@Data
public class DataAssetsReqDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Names the config key {syncCode}_api_id that holds the gateway's interface id.
     */
    @ApiModelProperty(value = "同步编码")
    private String syncCode;

    @ApiModelProperty(value = "页码")
    private Integer pageIndex;

    @ApiModelProperty(value = "每页数量")
    private Integer pageSize;

    @ApiModelProperty(value = "更新时间")
    private String updateTime;
}
