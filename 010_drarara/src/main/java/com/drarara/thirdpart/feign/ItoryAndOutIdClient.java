/*
 * Forwards dormitory record and customer department/user update calls from this REST client to the
 * injected IDormItoryAndOutIdService. Only saveItoryAndOutId adds logic: it picks one of two save
 * routines from a cached system parameter. The other methods return either the service's R result
 * directly or a fixed success status.
 */
package com.drarara.thirdpart.feign;

import com.drarara.thirdpart.dormitory.service.IDormItoryAndOutIdService;

import java.util.List;

import org.springblade.core.tool.api.R;
import org.springblade.system.cache.SysCache;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.annotations.ApiIgnore;

@ApiIgnore
@RestController
public class ItoryAndOutIdClient implements IitoryAndOutIdClient {

	@Autowired
	private IDormItoryAndOutIdService dormItoryAndOutIdService;

	public R updateItoryRecord(String id) {
		dormItoryAndOutIdService.updateItoryRecord(id);
		return R.status(true);
	}

	@Override
	public R saveItoryAndOutId(String outId, String dormCode, String ioType,String bedId) {
		// A value of "0" saves by dormCode and ignores bedId, and "1" saves by bedId and ignores
		// dormCode. Any other value, including a missing parameter, saves nothing but still
		// returns the same success message.
		String thirdPartItory = SysCache.getParamByKey("dorm_inout_type");
		if("0".equals(thirdPartItory)){
			dormItoryAndOutIdService.saveItoryAndOutId(outId, dormCode, ioType);
		}else if ("1".equals(thirdPartItory)){
			dormItoryAndOutIdService.saveSxdlItoryAndOutId(outId, ioType, bedId);
		}
		return R.success("授权完成");
	}

	@Override
	public R updateCustDept(String id) {
		return dormItoryAndOutIdService.updateCustDept(id);
	}

	@Override
	public R updateCustUser(String id) {
		return dormItoryAndOutIdService.updateCustUser(id);
	}

	@Override
	public R updateCustDeptList(List<String> ids) {
		return dormItoryAndOutIdService.updateCustDeptList(ids);
	}

	@Override
	public R updateCustUserList(List<String> ids) {
		return dormItoryAndOutIdService.updateCustUserList(ids);
	}

	public ItoryAndOutIdClient(final IDormItoryAndOutIdService dormItoryAndOutIdService) {
		this.dormItoryAndOutIdService = dormItoryAndOutIdService;
	}
}
