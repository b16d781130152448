/*
 * Maps one row of thirdpart_formflow_file, which describes an uploaded file by its store object
 * name, original name, type, suffix, store link, uploader and upload time. MyBatis-Plus takes the
 * table name and the id strategy from the annotations.
 */
package com.drarara.formflowfile.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;

/**
 * 流程引擎文件表
 */
@Data
@TableName("thirdpart_formflow_file")
@ApiModel(value = "FormflowFile对象", description = "流程引擎文件表")
public class FormflowFile implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * MyBatis-Plus assigns the id before insert. Jackson writes it as a string, which keeps 64-bit
	 * values exact in JavaScript clients.
	 */
	@ApiModelProperty(value = "主键")
	@JsonSerialize(using = ToStringSerializer.class)
	@TableId(type = IdType.ASSIGN_ID)
	private Long id;

	@ApiModelProperty(value = "应用Id")
	private String appId;

	/**
	 * The object name in the file store, used to remove it there.
	 */
	@ApiModelProperty(value = "文件名")
	private String fileName;

	@ApiModelProperty(value = "原文件名")
	private String oldName;

	@ApiModelProperty(value = "文件类型")
	private String fileType;

	@ApiModelProperty(value = "文件后缀")
	private String fileSuffixName;

	/**
	 * The link the file store answers for the object.
	 */
	@ApiModelProperty(value = "文件地址")
	private String path;

	@ApiModelProperty(value = "上传人")
	private String uploader;

	@ApiModelProperty(value = "上传时间")
	private LocalDateTime uploadTime;
}
