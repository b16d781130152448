/*
 * Maps one face-recognition pass record to the thirdpart_aiface_record table through MyBatis-Plus,
 * and Lombok @Data generates getters, setters, equals, hashCode and toString. The ASSIGN_ID
 * strategy assigns the id on insert when it is unset. ToStringSerializer writes the id to JSON as
 * a string, so large Long values keep their precision in JavaScript clients. The result field is a
 * primitive int that defaults to 0, while the other numeric fields are wrapper types that can stay
 * null.
 */
package com.drarara.integrating.aiface.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 人脸识别记录
 *
 */
@Data
@TableName("thirdpart_aiface_record")
@ApiModel(value = "人脸识别记录表", description = "人脸识别记录")
public class AiFaceRecord implements Serializable {
	/**
	 * An explicit version id stops Java serialization from computing one from the class shape, so
	 * adding fields does not by itself break deserialization of older data.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 主键
	 */
	@ApiModelProperty(value = "主键")
	@JsonSerialize(using = ToStringSerializer.class)
	@TableId(type = IdType.ASSIGN_ID)
	private Long id;
	/**
	 * 识别结果
	 */
	@ApiModelProperty(value = "识别结果")
    private int result;
	/**
	 * 人员学工号
	 */
	@ApiModelProperty(value = "人员学工号")
	private String outid;
	/**
	 * 人员姓名
	 */
	@ApiModelProperty(value = "人员姓名")
	private String name;
	/**
	 * 人员卡片物理号
	 */
	@ApiModelProperty(value = "人员卡片物理号")
	private String cardsnr;
	/**
	 * 人员分类
	 */
	@ApiModelProperty(value = "人员分类")
	private String ptype;
	/**
	 * 设备唯一标识
	 */
	@ApiModelProperty(value = "设备唯一标识")
	private String termCode;
	/**
	 * 设备名称
	 */
	@ApiModelProperty(value = "设备名称")
	private String termName;
	/**
	 * 进出标记
	 */
	@ApiModelProperty(value = "进出标记")
	private Integer ioFlag;
	/**
	 * 记录时间
	 */
	@ApiModelProperty(value = "记录时间")
	private Date operTime;
	/**
	 * 记录流水号
	 */
	@ApiModelProperty(value = "记录流水号")
	private Long recordId;
	/**
	 * 拍照片的URL
	 */
	@ApiModelProperty(value = "拍照片的URL")
	private String photoUrl;
	/**
	 * 记录产生方式
	 */
	@ApiModelProperty(value = "记录产生方式")
	private Integer recordType;
	/**
	 * 通行异常类别
	 */
	@ApiModelProperty(value = "通行异常类别")
	private Integer ycType;
	/**
	 * 体温
	 */
	@ApiModelProperty(value = "体温")
	private String temperature;
	/**
	 * 体温预警
	 */
	@ApiModelProperty(value = "体温预警")
	private Integer warning;
}
