package com.drarara.integrating.wmxy.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.integrating.wmxy.entity.WanxiaoUser;
import com.drarara.integrating.wmxy.vo.WanxiaoUserVO;

import java.util.Map;

import org.springblade.core.mp.basic.BasicService;
import org.springblade.core.tool.api.R;

/**
 * 完美校园账号表 服务类
 */
public interface IWanxiaoUserService extends BasicService<WanxiaoUser> {
	IPage<WanxiaoUserVO> selectWanxiaoUserPage(IPage<WanxiaoUserVO> page, WanxiaoUserVO wanxiaoUser);

	/**
	 * 根据ID删除数据
	 *
	 * @param id 用户ID
	 * @return 操作标识
	 */
	boolean deleteById(Long id);

	/**
	 * 根据openId获取绑定的账号
	 *
	 * @param openId openId
	 * @return 绑定的账号
	 */
	String getAccount(String openId);

	/**
	 * 绑定用户
	 *
	 * @param openId   开放id
	 * @param account  用户账户
	 * @param password 用户密码
	 * @return 操作标志
	 */
	R<Map<String, Object>> bindUser(String openId, String account, String password);
}
