/*
 * Implements IPOAService by delegating each call to a remote client: user queries go to
 * IUserClient, role and department queries go to ISysClient. Every method returns only the data
 * part of the client's R response, so the success flag and message never reach the controllers.
 */
package com.drarara.thirdpart.poa.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarara.thirdpart.poa.service.IPOAService;

import java.util.List;

import lombok.AllArgsConstructor;

import org.springblade.core.mp.base.BaseServiceImpl;
import org.springblade.system.entity.Dept;
import org.springblade.system.entity.Role;
import org.springblade.system.feign.ISysClient;
import org.springblade.system.user.entity.User;
import org.springblade.system.user.feign.IUserClient;
import org.springblade.system.user.vo.UserVO;
import org.springframework.stereotype.Service;

/**
 * poa接口实现
 *
 */
@Service
@AllArgsConstructor
public class POAServiceImpl extends BaseServiceImpl<BaseMapper<User>, User> implements IPOAService {

	/**
	 * Source for role and department data.
	 */
	private ISysClient sysClient;

	/**
	 * Source for user data.
	 */
	private IUserClient userClient;

	@Override
	public UserVO getUserByAccountName(String tenantId, String account) {
		// If the response carries no data, the caller receives null.
		return userClient.getUserVo(tenantId, account).getData();
	}

	@Override
	public JSONObject userPageList(String account, String name, String tenantId, int current, int size) {
		return userClient.getUserPagelist(account, name, tenantId, current, size).getData();
	}

	@Override
	public List<Role> getRoleList(String tenantId) {
		return sysClient.getRoleList(tenantId).getData();
	}

	@Override
	public JSONObject getRolePageList(String tenantId, int current, int size) {
		return sysClient.getRolePageList(tenantId, current, size).getData();
	}

	@Override
	public List<Dept> getOrgList(String tenantId){
		// Passes null as the first argument and the tenant as the second; the resulting list is
		// returned as is.
		return sysClient.getDeptListByTenantId(null, tenantId).getData();
	}

	@Override
	public JSONObject getUserPagelistByOR(String deptId, String roleId, String tenantId, int current, int size){
		return userClient.getUserPagelistByOR(deptId, roleId, tenantId, current, size).getData();
	}
}
