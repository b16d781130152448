/*
 * Stand-in for the SpringBlade system entity Param (blade-system-api / blade-user-api are not served):
 * the fields this service sets.
 */
package org.springblade.system.entity;

import lombok.Data;

import java.io.Serializable;

@Data
public class Param implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String paramName;
	private String paramKey;
	private String paramValue;
}
