/*
 * Maps one row of m_dormitoryrecord, a door-access swipe that holds student number, card number,
 * swipe time, device name, direction and last update.
 */
package com.drarara.thirdpart.dormitory.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 门禁刷卡记录
 */
@Data
@TableName("m_dormitoryrecord")
@ApiModel(value = "m_dormitoryrecord对象", description = "门禁刷卡记录")
public class DormitoryRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The id is serialized as a JSON string so that long ids keep full precision in JavaScript
     * clients.
     */
    @ApiModelProperty(value = "主键")
    @JsonSerialize(using = ToStringSerializer.class)
    private Long id;

    @ApiModelProperty(value = "企业编码默认00000000")
    private String ecode;

    @ApiModelProperty(value = "学号")
    private String outid;

    @ApiModelProperty(value = "卡号")
    private String scardsnr;

    /**
     * Like updatedt, this field is written to and read from JSON as yyyy-MM-dd HH:mm:ss text.
     */
    @ApiModelProperty(value = "刷卡时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date opertime;

    @ApiModelProperty(value = "设备名称")
    private String termname;

    @ApiModelProperty(value = "进或出")
    private Integer iotype;

    @ApiModelProperty(value = "更新时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updatedt;
}
