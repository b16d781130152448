/*
 * Exposes REST handlers that pass each call straight to the dormitory service. Only
 * saveItoryAndOutId wraps the result: it ignores what the service returns and answers with a fixed
 * success message unless an exception is thrown, while the four update methods return the
 * service's R unchanged.
 */
package com.drarara.thirdpart.feign;

import com.drarara.thirdpart.dormitory.service.IDormItoryAndOutIdService;

import java.util.List;

import lombok.AllArgsConstructor;

import org.springblade.core.tool.api.R;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.annotations.ApiIgnore;

@ApiIgnore
@RestController
@AllArgsConstructor
public class ItoryAndOutIdClient implements IitoryAndOutIdClient {

	/**
	 * Also set through the Lombok-generated constructor, which Spring uses as the class's only
	 * constructor.
	 */
	@Autowired
	private IDormItoryAndOutIdService dormItoryAndOutIdService;

	@Override
	public R saveItoryAndOutId(String outId, String dormCode, String ioType) {
		dormItoryAndOutIdService.saveItoryAndOutId(outId,dormCode,ioType);
		return R.success("授权完成");
	}

	/**
	 * 更新部门信息
	 *
	 * @param id 部门id
	 */
	@Override
	public R updateCustDept(String id) {
		return dormItoryAndOutIdService.updateCustDept(id);
	}

	/**
	 * 更新人员信息
	 *
	 * @param id 人员id
	 * @return
	 */
	@Override
	public R updateCustUser(String id) {
		return dormItoryAndOutIdService.updateCustUser(id);
	}

	/**
	 * 批量更新部门信息
	 *
	 * @param ids 部门id集
	 * @return
	 */
	@Override
	public R updateCustDeptList(List<String> ids) {
		// The whole id list goes to the service in one call; it is not checked for null or empty
		// here.
		return dormItoryAndOutIdService.updateCustDeptList(ids);
	}

	/**
	 * 批量更新人员信息
	 *
	 * @param ids 人员id集
	 * @return
	 */
	@Override
	public R updateCustUserList(List<String> ids) {
		return dormItoryAndOutIdService.updateCustUserList(ids);
	}

}
