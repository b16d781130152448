/*
 * Stand-in for the basedata service's Student entity (that service's code is not part of this
 * repository): the fields this service reads and filters by.
 */
package com.drarara.basedata.entity;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import lombok.Data;

import java.io.Serializable;

@Data
public class Student implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonSerialize(using = ToStringSerializer.class)
	private Long id;
	private String studentNo;
	private String studentName;
	@JsonSerialize(using = ToStringSerializer.class)
	private Long classId;
}
