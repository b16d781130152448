/*
 * Stand-in for the basedata service's StuNosVO (that service's code is not part of this
 * repository): a student's numbers.
 */
package com.drarara.basedata.vo;

import lombok.Data;

import java.io.Serializable;

@Data
public class StuNosVO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String studentNo;
	private String candidateNo;
}
