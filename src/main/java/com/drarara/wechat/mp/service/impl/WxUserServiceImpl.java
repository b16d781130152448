/*
 * Keeps WxUser rows that link an openId and app id to an account and, when known, a userId. The
 * lookups filter rows by a pair of those fields, use the first match and only log duplicates. bind
 * writes rows keyed by openId and app id without a userId. bindUser logs in through the auth token
 * client and saves a row with a userId only when neither the openId nor that user is bound yet.
 * getAccount resolves a userId through the user client and falls back to the stored account for
 * rows written by bind.
 */
package com.drarara.wechat.mp.service.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.drarara.basedata.feign.ITeacherStudentClient;
import com.drarara.thirdpart.feign.IAuthTokenClient;
import com.drarara.wechat.mp.entity.WxUser;
import com.drarara.wechat.mp.mapper.WxUserMapper;
import com.drarara.wechat.mp.service.IWxUserService;
import com.drarara.wechat.mp.vo.WxUserVO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.tool.api.R;
import org.springblade.core.tool.utils.DateUtil;
import org.springblade.system.cache.SysCache;
import org.springblade.system.user.entity.User;
import org.springblade.system.user.feign.IUserClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 服务实现类
 */
@Service
public class WxUserServiceImpl extends ServiceImpl<WxUserMapper, WxUser> implements IWxUserService {
	private static final Logger log = LoggerFactory.getLogger(WxUserServiceImpl.class);


	/**
	 * Used only by getAccount to turn a stored userId into the current account.
	 */
	@Autowired
	IUserClient userClient;

	/**
	 * Gives the identity type that decides which login grant bindUser uses.
	 */
	@Autowired
	ITeacherStudentClient teacherStudentClient;
	@Autowired
	IAuthTokenClient iAuthTokenClient;

	@Override
	public IPage<WxUserVO> selectWechatUserPage(IPage<WxUserVO> page, WxUserVO wechatUser) {
		// The mapper's rows are set on the page that was passed in, and that same page is
		// returned.
		return page.setRecords(baseMapper.selectWechatUserPage(page, wechatUser));
	}

	@Override
	public String getOpenId(String appId,String account){
		// hasBlank is true if any argument is null, empty or whitespace, so no query runs then.
		if (StrUtil.hasBlank(account,appId)){
			log.error("参数不能为空appId={},account={}",appId, account);
			return null;
		}
		List<WxUser> list = this.list(Wrappers.<WxUser>lambdaQuery()
			.eq(WxUser::getAccount,account)
			.eq(WxUser::getAppId,appId));
		if (list == null || list.isEmpty()){
			return null;
		}
		// Several rows are only logged; the first row in list order wins, and the query sets no
		// ordering.
		if(list.size() > 1){
			log.error("appId={},account={} 用户绑定多个openId",appId, account);
		}
		return list.get(0).getOpenId();
	}

	@Override
	public String getAccount(String appId,String openId){
		if (StrUtil.hasBlank(openId,appId)){
			log.error("参数不能为空appId={},openId={}",appId, openId);
			return null;
		}
		List<WxUser> list = this.list(Wrappers.<WxUser>lambdaQuery()
			.eq(WxUser::getOpenId,openId)
			.eq(WxUser::getAppId,appId));
		if (list == null || list.isEmpty()){
			return null;
		}
		if(list.size() > 1){
			log.error("appId={},openId={} 用户绑定多个account",appId, openId);
		}
		// The account comes from the user service by userId; a row that bind saved without a
		// userId answers its stored account.
		Long userId = list.get(0).getUserId();
		if (userId == null) {
			return list.get(0).getAccount();
		}
		// A failed call or empty data is logged, and the method returns null.
		R<User> userR = userClient.userInfoById(userId);
		if(userR.isSuccess() && userR.getData() != null){
			User user = userR.getData();
			return user.getAccount();
		}else{
			log.error("获取用户失败userId={}",userId);
		}
		return null;
	}

	@Override
	public boolean bind(String appId,String openId,String account){
		// All three values are required, and no row is written when one is missing.
		if (StrUtil.hasBlank(openId,appId,account)){
			log.error("参数不能为空appId={},openId={},account={}",appId, openId,account);
			return false;
		}
		// An openId already bound in the app moves to this account (its rows are updated, their userId
		// cleared); otherwise a new row is saved. No userId is set.
		WxUser wxUser = new WxUser();
		wxUser.setAccount(account);
		wxUser.setAppId(appId);
		wxUser.setOpenId(openId);
		wxUser.setCreateTime(DateUtil.now());
		wxUser.setIsDeleted(0);
		 // For example, if openId "o1" in app "x" was bound to "a", binding it to "b" updates that
		 // row to account "b" with a new createTime; if nothing matched, the entity is inserted.
		 return this.saveOrUpdate(wxUser, Wrappers.<WxUser>lambdaUpdate().set(WxUser::getUserId, null)
			.eq(WxUser::getOpenId,openId).eq(WxUser::getAppId,appId));
	}

	/**
	 * 微信绑定用户：
	 * （1）微信端账号密码登录校验
	 * （2）绑定账号之前校验：当前用户是否已绑定微信号
	 * （3）单个用户绑定方法
	 * （4）绑定之后校验：当前用户是否绑定成功
	 */
	@Override
	public R<Map<String,Object>> bindUser(String openId, String account, String password,String appId,String tenantId,String service) {
		// tenantId and service may be blank; only the four credentials are required.
		if(StrUtil.hasBlank(openId,account,password,appId)){
			return R.fail("参数缺失！");
		}
		// A blank tenant falls back to "000000".
		tenantId = StrUtil.isBlank(tenantId)?"000000":tenantId;
		//调用远程接口验证发送过来帐号密码的正确性
		String isTempLogin = SysCache.getParamByKey("is_temp_Login");
		String teacherStudentType="";
		// A failed lookup leaves the type empty, which leads to the default password grant below.
		R<String> typeR = teacherStudentClient.getTeacherStudentTypeByAccount(account);
		if(typeR.isSuccess() && StrUtil.isNotBlank(typeR.getData())){
			teacherStudentType = typeR.getData();
		}else {
			log.warn("获取学生教职工身份为空！account:{},service:{}",account,service);
		}
		JSONObject res = null;
		try {
			// The "newstudent" grant is used only when service is "newstudent" and the type is
			// "1"; every other case uses the password grant.
			if(StrUtil.isNotBlank(service) && "newstudent".equals(service) && "1".equals(teacherStudentType) ){
				res =  iAuthTokenClient.login(tenantId,account,password,"newstudent","all","bind");
			}else {
				res = iAuthTokenClient.login(tenantId,account, password, "password", "all","account");
			}
		}catch (Exception e){
			e.printStackTrace();
			if(StrUtil.contains(e.getMessage(), "invalid_grant")){
				return R.fail("用户名或密码错误");
			}else if (StrUtil.contains(e.getMessage(), "access_denied")){
				return R.fail("登录错误次数过多,请稍后再试");
			}
		}
		if(res == null){
			return R.fail("登录失败");
		}
		// A login response that carries an errorMsg counts as a failure and passes that text on.
		if(StrUtil.isNotBlank(res.getString("errorMsg"))){
			return R.fail(res.getString("errorMsg"));
		}
		//获取用户登录标识，保存微信openid与其对应关系
		String accessToken = res.getString("access_token");
		String accountByToken = res.getString("account");
		String userId = res.getString("user_id");
		WxUser wxUser = new WxUser();
		wxUser.setAccount(accountByToken);
		wxUser.setOpenId(openId);
		wxUser.setAppId(appId);
		// A missing user_id makes Long.valueOf throw a NumberFormatException.
		wxUser.setUserId(Long.valueOf(userId));
		wxUser.setCreateTime(DateUtil.now());
		Map<String,Object> map = new HashMap<>();
		map.put("token",accessToken);
		List<WxUser> openIdList = this.list(Wrappers.<WxUser>lambdaQuery()
			.eq(WxUser::getOpenId,openId)
			.eq(WxUser::getAppId,appId));
		// This openId is already bound in the app: match=1 only for the same user (a row that bind
		// saved without a userId, by its account). The new row is never saved in this branch.
		if(CollUtil.isNotEmpty(openIdList)){
			// A null userId turns into "null" here, which never equals a numeric id, so the
			// account clause handles rows written by bind. For example, a row with account "a" and
			// no userId matches a login as "a".
			String bindUserId = String.valueOf(openIdList.get(0).getUserId());
			String boundAccount = openIdList.get(0).getAccount();
			if(StrUtil.equals(userId,bindUserId) || (openIdList.get(0).getUserId() == null && StrUtil.equals(accountByToken,boundAccount))){

				map.put("match",1);
			}else{
				map.put("match",0);
				// With temp login on, the reply succeeds with match=0 and nothing is written.
				if(!StrUtil.equals(isTempLogin  ,"1")){
					return R.fail("该微信已绑定账号" + boundAccount + "，不允许登录其他账号 ！");
				}
			}
		}else {
			//当前微信号未绑定过账号，查询该账号是否被绑定过:
			List<WxUser> accountList = this.list(Wrappers.<WxUser>lambdaQuery()
				.eq(WxUser::getUserId,Long.valueOf(userId))
				.eq(WxUser::getAppId,appId));
			if(CollUtil.isNotEmpty(accountList)){
				//说明该账号被其它微信号绑定过
				map.put("match",0);
				if(!StrUtil.equals(isTempLogin,"1")){
					return R.fail("该账号已被绑定，不允许登录！");
				}
			}else {
				//说明该账号未被绑定过，绑定该账号
				boolean flag = this.save(wxUser);
				if(flag){
					map.put("match",1);
				}else {
					return R.fail("账户绑定失败！");
				}
			}
		}
		// The map carries "token" and, on every path that reaches this line, "match".
		return R.data(map);
	}

	@Override
	public String getOpenIdByPerson(String account) {
		// Only the account is required here.
		if (StrUtil.hasBlank(account)){
			log.error("参数不能为空account={}",account);
			return null;
		}
		// There is no app id filter, so the first row from any app gives the openId.
		List<WxUser> list = this.list(Wrappers.<WxUser>lambdaQuery()
			.eq(WxUser::getAccount,account));
		if (list == null || list.isEmpty()){
			return null;
		}
		if(list.size() > 1){
			log.error("account={} 用户绑定多个openId",account);
		}
		return list.get(0).getOpenId();
	}
}
