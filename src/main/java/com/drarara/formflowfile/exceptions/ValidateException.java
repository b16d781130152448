/*
 * Unchecked exception for a request whose parameters or file fail validation.
 */
package com.drarara.formflowfile.exceptions;

/**
 * 校验异常：请求的参数或文件不合要求
 */
public class ValidateException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ValidateException(String message) {
		super(message);
	}
}
