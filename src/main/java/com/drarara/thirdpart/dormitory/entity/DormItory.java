/*
 * Maps rows of the m_dormitory table as a MyBatis-Plus entity, with Lombok generating accessors,
 * equals, hashCode and toString.
 */
package com.drarara.thirdpart.dormitory.entity;

import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

@Data
@TableName("m_dormitory")
@ApiModel(value = "dormitory对象", description = "资源中间表")
public class DormItory implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Documented as defaulting to 00000000, but no default is set here, so it stays null until
     * assigned.
     */
    @ApiModelProperty(value = "企业编码默认00000000")
    private String ecode;

    @ApiModelProperty(value = "编号")
    private String code;

    /**
     * Holds a parent's code, per its description.
     */
    @ApiModelProperty(value = "父编号")
    private String pcode;

    @ApiModelProperty(value = "名称")
    private String dormname;

    @ApiModelProperty(value = "层级")
    private Integer dormtype;

    @ApiModelProperty(value = "层级")
    private Integer levelnum;

    @ApiModelProperty(value = "状态")
    private Integer updateflag;

    @ApiModelProperty(value = "更新时间")
    private Date updatedt;

}
