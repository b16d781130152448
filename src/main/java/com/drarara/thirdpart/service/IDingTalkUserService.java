package com.drarara.thirdpart.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.drarara.thirdpart.entity.DingTalkUser;
import com.drarara.thirdpart.vo.DingTalkUserVO;

/**
 * 钉钉用户 服务类
 *
 */
public interface IDingTalkUserService extends IService<DingTalkUser> {

	/**
	 * 自定义分页
	 *
	 * @param page
	 * @param dingTalkUser
	 * @return
	 */
	IPage<DingTalkUserVO> selectDingTalkUserPage(IPage<DingTalkUserVO> page, DingTalkUserVO dingTalkUser);

	/**
	 * 查询钉钉用户userId
	 *
	 * @param tenantId 租户id
	 * @param account  学工号
	 * @return
	 */
	String getDingTalkUserId(String tenantId, String account);

	/**
	 * 根据钉钉用户 userid 获取账号
	 *
	 * @param tenantId      租户id
	 * @param dingTalkUserId
	 * @return
	 */
	String getAccount(String tenantId, String dingTalkUserId);

	/**
	 * 绑定钉钉
	 * @param tenantId
	 * @param account
	 * @param dingTalkUserId
	 * @return
	 */
	boolean bind(String tenantId, String account, String dingTalkUserId);
}
