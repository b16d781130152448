/*
 * Stand-in for the SpringBlade user view UserVO (blade-system-api / blade-user-api are not served):
 * a user as the user service shows it.
 */
package org.springblade.system.user.vo;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.springblade.system.user.entity.User;

@Data
@EqualsAndHashCode(callSuper = true)
public class UserVO extends User {

	private static final long serialVersionUID = 1L;

	private String roleName;
	private String deptName;
}
