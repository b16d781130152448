/*
 * Serves a GET endpoint that reports the logged-in user's student number, as the account, and
 * candidate number. It takes the user id from the current security context and looks the numbers
 * up through the remote student client. When that lookup fails or returns no data, the endpoint
 * still answers with success and an empty UserInfoVO.
 */
package com.drarara.thirdpart.api;

import com.drarara.basedata.feign.IStudentClient;
import com.drarara.basedata.vo.StuNosVO;
import com.drarara.thirdpart.vo.UserInfoVO;

import io.swagger.annotations.Api;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.secure.BladeUser;
import org.springblade.core.secure.utils.SecureUtil;
import org.springblade.core.tool.api.R;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/*
 * @Description 本系统用户信息
 **/
@RestController
@AllArgsConstructor
@RequestMapping("/v1/api/userInfo")
@Api(value = "本系统用户信息", tags = "本系统用户信息  Api")
public class ApiLocalUserController {


	private static  final Logger log= LoggerFactory.getLogger(ApiLocalUserController.class);
	@Autowired
	private IStudentClient studentClient;

	/**
	 * 获取当前用户账号
	 *
	 */
	@GetMapping("/getCurrentUserAccount")
	@ApiLog("获取当前用户账号")
	public R<UserInfoVO> getCurrentUserAccount() {
		// The user comes from the current request's security context, so its user id is the lookup
		// key below.
		BladeUser user = SecureUtil.getUser();
		UserInfoVO userInfoVO = new UserInfoVO();
		//查询该用户信息
		R<StuNosVO> result = studentClient.getStudentNosById(user.getUserId());
		// Both checks are needed: a successful response may still carry null data, and either case
		// leaves account and candidateNo unset.
		if(result.isSuccess()&&result.getData()!=null){
			StuNosVO studentNos = result.getData();
			//studentNo,candidateNo
			userInfoVO.setAccount(studentNos.getStudentNo());
			userInfoVO.setCandidateNo(studentNos.getCandidateNo());
		}
		// Always wrapped as success, even when the lookup failed.
		return R.data(userInfoVO);
	}

}
