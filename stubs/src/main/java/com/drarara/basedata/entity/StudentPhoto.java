/*
 * Stand-in for the basedata service's StudentPhoto entity (that service's code is not part of this
 * repository). This service only names the type (SchoolFaceMapper, ISchoolFaceService).
 */
package com.drarara.basedata.entity;

import lombok.Data;

import java.io.Serializable;

@Data
public class StudentPhoto implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
}
