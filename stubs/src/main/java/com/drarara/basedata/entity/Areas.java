/*
 * Stand-in for the basedata service's Areas entity (that service's code is not part of this
 * repository): the fields the dormitory sync reads.
 */
package com.drarara.basedata.entity;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import lombok.Data;

import java.io.Serializable;

@Data
public class Areas implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonSerialize(using = ToStringSerializer.class)
	private Long id;
	@JsonSerialize(using = ToStringSerializer.class)
	private Long parentId;
	private String areaName;
	private String areaCode;
	/** AREA_LEVEL_CAMPUS, AREA_LEVEL_GARDEN, AREA_LEVEL_BUILDING(_DORM), AREA_LEVEL_UNIT */
	private String areaLevel;
}
