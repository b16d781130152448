/*
 * View object that adds no fields to the file entity. Its equals and hashCode also compare the
 * inherited entity fields.
 */
package com.drarara.formflowfile.vo;

import com.drarara.formflowfile.entity.FormflowFile;

import io.swagger.annotations.ApiModel;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 流程引擎文件表视图实体类
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel(value = "FormflowFileVO对象", description = "流程引擎文件表")
public class FormflowFileVO extends FormflowFile {
	private static final long serialVersionUID = 1L;
}
