/*
 * Unchecked exception for internal failures of the file service, built from either a message or a
 * wrapped cause.
 */
package com.drarara.formflowfile.exceptions;

/**
 * 系统异常：文件服务内部的错误
 */
public class SystemException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public SystemException(String message) {
		super(message);
	}

	public SystemException(Throwable cause) {
		super(cause);
	}
}
