/*
 * Serializable holder for a user's account and candidate number; Lombok @Data generates its
 * accessors, equals, hashCode and toString, and Swagger annotations document both fields.
 */
package com.drarara.thirdpart.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;

/**
 * @Description: 用户信息
 */
@ApiModel(value = "UserInfoVO", description = "用户信息")
@Data
public class UserInfoVO implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * 账号
	 */
	@ApiModelProperty("用户账号（学号）")
	private String account;


	/**
	 * 考生号
	 */
	@ApiModelProperty("考生号")
	private String candidateNo;

}
