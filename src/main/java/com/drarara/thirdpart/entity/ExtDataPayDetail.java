/*
 * Maps one row of the EXT_DATA_PAY_DETAIL table through MyBatis-Plus: a payment identifier, school
 * year, item name and code, and five money amounts held in fen as Integer. Lombok @Data generates
 * getters, setters, equals, hashCode and toString.
 */
package com.drarara.thirdpart.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;

/**
 * Amounts are whole fen in boxed Integer, so 1.50 yuan is stored as 150, a null column stays null
 * rather than 0, and the largest value is 2,147,483,647 fen.
 */
@Data
@TableName("EXT_DATA_PAY_DETAIL")
@ApiModel(value = "外部数据-三方缴费明细对象", description = "外部数据-三方缴费明细表")
public class ExtDataPayDetail implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 缴费标识号
	 */
	@ApiModelProperty(value = "缴费标识号")
	@TableField("IDENTIFIER")
	private String identifier;
	/**
	 * 缴费学年
	 */
	@ApiModelProperty(value = "缴费学年")
	@TableField("SCHOOL_YEAR")
	private String schoolYear;
	/**
	 * 缴费项目
	 */
	@ApiModelProperty(value = "缴费项目")
	@TableField("ITEM_NAME")
	private String itemName;
	/**
	 * 缴费编码
	 */
	@ApiModelProperty(value = "缴费编码")
	@TableField("ITEM_CODE")
	private String itemCode;
	/**
	 * 应缴(单位：分)
	 */
	@ApiModelProperty(value = "应缴(单位：分)")
	@TableField("PAYABLE")
	private Integer payable;
	/**
	 * 实缴(单位：分)
	 */
	@ApiModelProperty(value = "实缴(单位：分)")
	@TableField("PAID")
	private Integer paid;
	/**
	 * 欠费(单位：分)
	 */
	@ApiModelProperty(value = "欠费(单位：分)")
	@TableField("ARREARAGE")
	private Integer arrearage;
	/**
	 * 退费(单位：分)
	 */
	@ApiModelProperty(value = "退费(单位：分)")
	@TableField("REFUND")
	private Integer refund;
	/**
	 * 减免(单位：分)
	 */
	@ApiModelProperty(value = "减免(单位：分)")
	@TableField("REDUCTION")
	private Integer reduction;

}
