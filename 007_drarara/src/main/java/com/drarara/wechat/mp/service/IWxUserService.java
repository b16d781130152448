package com.drarara.wechat.mp.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.drarara.wechat.mp.entity.WxUser;
import com.drarara.wechat.mp.vo.WxUserVO;

import java.util.Map;

import org.springblade.core.tool.api.R;

/**
 * wechat_user 服务类
 *
 */
public interface IWxUserService extends IService<WxUser> {

	/**
	 * 自定义分页
	 *
	 * @param page
	 * @param wechatUser
	 * @return
	 */
	IPage<WxUserVO> selectWechatUserPage(IPage<WxUserVO> page, WxUserVO wechatUser);

	/**
	 * 获取openId
	 * @param appId
	 * @param account
	 * @return
	 */
	String getOpenId(String appId, String account);

	/**
	 * 获取account
	 * @param appId
	 * @param openId
	 * @return
	 */
	String getAccount(String appId, String openId);

	/**
	 * 绑定信息
	 * @param appId
	 * @param openId
	 * @param account
	 * @return
	 */
	boolean bind(String appId, String openId, String account);

	public R<Map<String, Object>> bindUser(String openId,String account, String password, String appId,String tenantId,String service);
}
