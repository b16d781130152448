/*
 * Extends the dormitory-and-out-id entity with three extra view fields: a quick-search keyword, a
 * student name and a resource type name. Lombok generates accessors, and equality ignores the
 * inherited entity fields.
 */
package com.drarara.thirdpart.dormitory.vo;

import com.drarara.thirdpart.dormitory.entity.DormItoryAndOutId;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * DormItoryAndOutId视图实体类
 *
 */
@Data
@EqualsAndHashCode(callSuper = false)
@ApiModel(value = "DormItoryAndOutIdVO对象", description = "DormItoryAndOutIdVO对象")
public class DormItoryAndOutIdVO extends DormItoryAndOutId {
	private static final long serialVersionUID = 1L;

	@ApiModelProperty(value = "快捷查询关键字")
	private String queryKey;
	@ApiModelProperty(value = "姓名")
	private String studentName;
	@ApiModelProperty(value = "授权资源名称")
	private String typeName;

}
