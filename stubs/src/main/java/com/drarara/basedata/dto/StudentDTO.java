/*
 * Stand-in for the basedata service's StudentDTO (that service's code is not part of this
 * repository): a student as the dorm-stay service gives it.
 */
package com.drarara.basedata.dto;

import lombok.Data;

import java.io.Serializable;

@Data
public class StudentDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String studentNo;
	private String studentName;
	private String sex;
	private String deptName;
	private String majorName;
	private String className;
}
