/*
 * Stand-in for the SpringBlade system service's dictionary entry (blade-system-api is not served):
 * the fields this service reads.
 */
package org.springblade.system.entity;

import lombok.Data;

import java.io.Serializable;

@Data
public class Dict implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private Long parentId;
	private String code;
	private String dictKey;
	private String dictValue;
	private String remark;
}
