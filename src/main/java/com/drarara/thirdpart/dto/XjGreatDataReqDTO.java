package com.drarara.thirdpart.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.io.Serializable;

@ApiModel(value = "希嘉数据中台请求对象", description = "希嘉数据中台请求对象")
@Data
public class XjGreatDataReqDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Path of the platform's data interface, appended to xjgreat_url.
     */
    @ApiModelProperty(value = "数据接口")
    private String dataApi;

    @ApiModelProperty(value = "页码")
    private Integer pageIndex;

    @ApiModelProperty(value = "每页数量")
    private Integer pageSize;

    /**
     * Extra query parameters as a JSON object string.
     */
    @ApiModelProperty(value = "额外请求参数")
    private String params;
}
