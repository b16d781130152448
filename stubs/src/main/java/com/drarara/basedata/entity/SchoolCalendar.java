/*
 * Stand-in for the basedata service's SchoolCalendar entity (that service's code is not part of
 * this repository): the school year of a term.
 */
package com.drarara.basedata.entity;

import lombok.Data;

import java.io.Serializable;

@Data
public class SchoolCalendar implements Serializable {

	private static final long serialVersionUID = 1L;

	private String schoolYear;
}
