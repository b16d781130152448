/*
 * Stand-in for the SpringBlade user entity User (blade-system-api / blade-user-api are not served):
 * the platform user, with the audit fields of the open-source TenantEntity.
 */
package org.springblade.system.user.entity;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import lombok.Data;
import lombok.EqualsAndHashCode;
import org.springblade.core.mp.base.TenantEntity;

@Data
@EqualsAndHashCode(callSuper = true)
public class User extends TenantEntity {

	private static final long serialVersionUID = 1L;

	@JsonSerialize(using = ToStringSerializer.class)
	private Long id;
	private String account;
	private String password;
	private String name;
	private String realName;
	private String roleId;
	private String deptId;
}
