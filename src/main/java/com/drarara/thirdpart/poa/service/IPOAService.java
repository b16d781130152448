/*
 * Declares the read operations the POA controllers use to fetch a tenant's users, roles and
 * departments, as plain lists, single records or JSON pages sized by current and size.
 */
package com.drarara.thirdpart.poa.service;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.springblade.core.mp.base.BaseService;
import org.springblade.system.entity.Dept;
import org.springblade.system.entity.Role;
import org.springblade.system.user.entity.User;
import org.springblade.system.user.vo.UserVO;

/**
 * Typed on User for the inherited BaseService methods, while the methods declared here also return
 * roles, departments and JSON pages.
 */
public interface IPOAService extends BaseService<User> {

	/**
	 * 根据账号获取用户信息
	 * @param tenantId
	 * @param account
	 * @return
	 */
	UserVO getUserByAccountName(String tenantId, String account);

	/**
	 * 获取用户列表分页列表
	 * @return
	 */
	JSONObject userPageList(String account, String name, String tenantId, int current, int size);

	List<Role> getRoleList(String tenantId);

	/**
	 * 获取用户组分页列表
	 *
	 * @return
	 */
	JSONObject getRolePageList(String tenantId, int current, int size);

	List<Dept> getOrgList(String tenantId);

	JSONObject getUserPagelistByOR(String deptId, String roleId, String tenantId, int current, int size);
}
