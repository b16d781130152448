/*
 * Declares how WeChat openIds are linked to platform accounts within an app id: lookups in both
 * directions, a plain bind, a bind after password login, and a paged query.
 */
package com.drarara.wechat.mp.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.drarara.wechat.mp.entity.WxUser;
import com.drarara.wechat.mp.vo.WxUserVO;

import java.util.Map;

import org.springblade.core.tool.api.R;

/**
 * 服务类
 */
public interface IWxUserService extends IService<WxUser> {

	/**
	 * 自定义分页
	 */
	IPage<WxUserVO> selectWechatUserPage(IPage<WxUserVO> page, WxUserVO wechatUser);


	/**
	 * Gives the openId bound to an account within one app.
	 */
	String getOpenId(String appId,String account);

	String getAccount(String appId,String openId);

	/**
	 * Links an openId to an account in one app without checking a password.
	 */
	boolean bind(String appId,String openId,String account);

	/**
	 * 绑定用户
	 */
	R<Map<String,Object>> bindUser(String openId, String account, String password,String appId,String tenantId,String service);


	/**
	 * Looks up by account alone, across every app id.
	 */
	String getOpenIdByPerson(String account);

}
