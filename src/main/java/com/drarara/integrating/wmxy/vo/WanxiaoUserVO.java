/*
 * Extends the account entity with a search field for paged queries.
 */
package com.drarara.integrating.wmxy.vo;

import com.drarara.integrating.wmxy.entity.WanxiaoUser;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 完美校园账号表视图实体类
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel(value = "WanxiaoUserVO对象", description = "WanxiaoUserVO对象")
public class WanxiaoUserVO extends WanxiaoUser {
    private static final long serialVersionUID = 1L;

    /**
     * Free-text filter; the service wraps it in % before querying.
     */
    @ApiModelProperty(value = "快捷查询关键字")
    private String queryKey;
}
