/*
 * Carries a status code, a message and an optional data map as the reply of the flow engine file
 * API. Lombok generates the accessors, equals and toString.
 */
package com.drarara.formflowfile.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;

/**
 * 流程引擎接口返回对象
 */
@Data
@ApiModel(value = "ResponseDto", description = "返回对象")
public class ResponseDto implements Serializable {
	private static final long serialVersionUID = 1L;

	@ApiModelProperty(value = "状态码")
	private String code;

	@ApiModelProperty(value = "返回信息")
	private String message;

	@ApiModelProperty(value = "返回数据")
	private Map<String, Object> data;

	public ResponseDto(String code, String message) {
		this.code = code;
		this.message = message;
	}

	/**
	 * Integer codes are stored as their decimal text, so 200 becomes "200".
	 */
	public ResponseDto(int code, String message) {
		this(String.valueOf(code), message);
	}

	/**
	 * Chains through the int constructor first, so data is set after code and message.
	 */
	public ResponseDto(int code, String message, Map<String, Object> data) {
		this(code, message);
		this.data = data;
	}
}
