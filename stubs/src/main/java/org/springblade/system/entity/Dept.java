/*
 * Stand-in for the SpringBlade system entity Dept (blade-system-api / blade-user-api are not served):
 * a department of a tenant.
 */
package org.springblade.system.entity;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import lombok.Data;

import java.io.Serializable;

@Data
public class Dept implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonSerialize(using = ToStringSerializer.class)
	private Long id;
	@JsonSerialize(using = ToStringSerializer.class)
	private Long parentId;
	private String tenantId;
	private String deptName;
}
