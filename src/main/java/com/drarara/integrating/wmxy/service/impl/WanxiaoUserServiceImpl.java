/*
 * Stores links between openIds and accounts of the campus service and offers paged search, delete,
 * lookup and binding over them. getAccount reads through a cache keyed by openId, falling back to
 * the table. bindUser first verifies the account and password through the auth client, then
 * refuses an already-linked account before inserting a new row.
 */
package com.drarara.integrating.wmxy.service.impl;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.drarara.integrating.wmxy.entity.WanxiaoUser;
import com.drarara.integrating.wmxy.mapper.WanxiaoUserMapper;
import com.drarara.integrating.wmxy.service.IWanxiaoUserService;
import com.drarara.integrating.wmxy.vo.WanxiaoUserVO;
import com.drarara.thirdpart.feign.IAuthTokenClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springblade.core.cache.utils.CacheUtil;
import org.springblade.core.mp.basic.BasicServiceImpl;
import org.springblade.core.tool.api.R;
import org.springblade.core.tool.utils.DateUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 完美校园账号表 服务实现类
 */
@Service
public class WanxiaoUserServiceImpl extends BasicServiceImpl<WanxiaoUserMapper, WanxiaoUser> implements IWanxiaoUserService {

	/**
	 * auth API接口
	 */
	@Autowired
	IAuthTokenClient iAuthTokenClient;


	/**
	 * 完美校园账号表 分页
	 *
	 * @param page        数据模型
	 * @param wanxiaoUser 数据模型
	 * @return 分页数据
	 */
	@Override
	public IPage<WanxiaoUserVO> selectWanxiaoUserPage(IPage<WanxiaoUserVO> page, WanxiaoUserVO wanxiaoUser) {
		// Changes the caller's VO in place; for example, a key of abc becomes %abc% before the
		// mapper runs.
		if (StrUtil.isNotBlank(wanxiaoUser.getQueryKey())) {
			wanxiaoUser.setQueryKey(("%" + wanxiaoUser.getQueryKey() + "%"));
		}
		return page.setRecords(baseMapper.selectWanxiaoUserPage(page, wanxiaoUser));
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public boolean deleteById(Long id) {
		return this.removeById(id);
	}

	/**
	 * 根据openId获取绑定的账号
	 *
	 * @param openId openId
	 * @return 绑定的账号
	 */
	@Override
	public String getAccount(String openId) {
		// A null or blank openId returns null before the cache is touched.
		if (StrUtil.hasBlank(openId)) {
			log.error("参数不能为空openId=" + openId);
			return null;
		}
		// On a cache miss the loader resolves the openId; it yields an account only when exactly
		// one row matches, so zero or several matches give null.
		Object account = CacheUtil.get("thirdpart", "wanxiao:", openId, () -> {
			List<WanxiaoUser> list = this.list(Wrappers.<WanxiaoUser>lambdaQuery().eq(WanxiaoUser::getOpenId, openId));
			if (list == null || list.isEmpty() || list.size() > 1) {
				return null;
			} else {
				return list.get(0).getAccount();
			}
		});
		return (String) account;
	}

	@Override
	public R<Map<String, Object>> bindUser(String openId, String account, String password) {
		if (StrUtil.hasBlank(openId,account,password)) {
			return R.fail("参数缺失！");
		}

		// A null response or a non-blank errorMsg ends the bind before anything is stored.
		JSONObject res = iAuthTokenClient.login("000000", account, password, "password", "all", "account");

		if (res == null) {
			return R.fail("登录失败");
		}
		if (StrUtil.isNotBlank(res.getString("errorMsg"))) {
			return R.fail(res.getString("errorMsg"));
		}
		String accessToken = res.getString("access_token");
		Map<String, Object> map = new HashMap<>();
		map.put("token", accessToken);
		String is_exist_openid = null;
		// The bind is refused only when exactly one row already holds this account; with none it
		// goes on to insert.
		List<WanxiaoUser> boundUsers = this.list(Wrappers.<WanxiaoUser>lambdaQuery().eq(WanxiaoUser::getAccount, account));
		if (boundUsers == null || boundUsers.isEmpty() || boundUsers.size() > 1) {
			is_exist_openid = null;
		} else {
			is_exist_openid = boundUsers.get(0).getAccount();
		}
		if (StrUtil.isNotEmpty(is_exist_openid)){
			return R.fail(account + "该完美校园账号已绑定");
		}
		// 将账号信息保存到数据库
		WanxiaoUser wanxiaoUser = new WanxiaoUser();
		wanxiaoUser.setAccount(account);
		wanxiaoUser.setOpenId(openId);
		wanxiaoUser.setCreateTime(DateUtil.now());
		// The token gathered above is returned only after this insert succeeds.
		boolean flag = this.save(wanxiaoUser);
		if (!flag) {
			return R.fail("账户绑定保存失败！");
		}
		return R.data(map);
	}


}
