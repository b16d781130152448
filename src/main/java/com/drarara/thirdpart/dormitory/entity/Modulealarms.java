/*
 * Maps rows of V_ROOM_MODULE_ALARM_ALL to a Lombok data object holding room, MAC, happen time,
 * alarm and module status fields.
 */
package com.drarara.thirdpart.dormitory.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.annotations.ApiModel;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.format.annotation.DateTimeFormat;

/**
 * modulealarms实体类
 *
 */
@Data
@TableName("V_ROOM_MODULE_ALARM_ALL")
@ApiModel(value = "modulealarms对象定义", description = "modulealarms对象定义")
@EqualsAndHashCode(callSuper = false)
public class Modulealarms {

    private String  roomName;

    private String  mac;

    /**
     * Both annotations use one pattern, so request binding and JSON output agree.
     */
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date happenopdt;

    private String  alarmStatus;

    private String  alarmStatusDesc;

    private String  businessType;

    private String  moduleStatus;

}
