/*
 * Stand-in for the SpringBlade system entity DictBiz (blade-system-api / blade-user-api are not served):
 * a business dictionary entry.
 */
package org.springblade.system.entity;

import lombok.Data;

import java.io.Serializable;

@Data
public class DictBiz implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String code;
	private String dictKey;
	private String dictValue;
	private String remark;
}
