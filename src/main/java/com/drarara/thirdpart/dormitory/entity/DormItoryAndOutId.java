/*
 * Maps rows of the m_dormitoryandoutid table as a MyBatis-Plus entity, with Lombok generating
 * accessors and equality. Each row pairs a student number with a resource code, an in-or-out type,
 * an authorization time window and a grant type.
 */
package com.drarara.thirdpart.dormitory.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

import org.springframework.format.annotation.DateTimeFormat;

/**
 * 授权信息中间表
 */
@Data
@TableName("m_dormitoryandoutid")
@ApiModel(value = "m_dormitoryandoutid对象", description = "授权信息中间表")
public class DormItoryAndOutId implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty(value = "主键")
    private Long id;

    /**
     * Like the resource entity, documented with default 00000000 but left null here.
     */
    @ApiModelProperty(value = "企业编码默认00000000")
    private String ecode;

    @ApiModelProperty(value = "学号")
    private String outid;

    @ApiModelProperty(value = "编号")
    private String dormcode;

    @ApiModelProperty(value = "层级")
    private Integer dormtype;

    @ApiModelProperty(value = "迁入或迁出")
    private Integer iotype;

    /**
     * Both window bounds use the yyyy-MM-dd HH:mm:ss pattern, with 24-hour hours, for request
     * binding and for JSON.
     */
    @ApiModelProperty(value = "授权开始时间")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date starttime;

    @ApiModelProperty(value = "授权结束时间")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date endtime;

    /**
     * Primitive int, so an unset flag is 0 rather than null, unlike the Integer fields.
     */
    @ApiModelProperty(value = "状态")
    private int updateflag;

    @ApiModelProperty(value = "更新时间")
    private Date updatedt;

    @ApiModelProperty(value = "授权类型")
    private Integer granttype;
}
