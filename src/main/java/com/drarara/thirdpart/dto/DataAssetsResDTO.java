/*
 * Response holding one page of data-asset results: four paging counters plus the records as a list
 * of untyped key-value maps. Lombok @Data generates the accessors, equals, hashCode and toString.
 */
package com.drarara.thirdpart.dto;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

@ApiModel(value = "数据资产返回对象", description = "数据资产返回对象")
@Data
public class DataAssetsResDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * ToStringSerializer writes each paging counter as a JSON string, so a pageIndex of 3 is sent
     * as "3", not 3.
     */
    @JsonSerialize(using = ToStringSerializer.class)
    @ApiModelProperty(value = "页码")
    private Integer pageIndex;

    @JsonSerialize(using = ToStringSerializer.class)
    @ApiModelProperty(value = "总页数")
    private Integer totalPages;

    @JsonSerialize(using = ToStringSerializer.class)
    @ApiModelProperty(value = "每页数量")
    private Integer pageSize;

    @JsonSerialize(using = ToStringSerializer.class)
    @ApiModelProperty(value = "总条数")
    private Integer totalCount;


    /**
     * No serializer is set here, so values inside each record map keep their own JSON types.
     */
    @ApiModelProperty(value = "数据")
    private List<Map<String, Object>> recordList;
}
