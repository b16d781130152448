/*
 * Forwards grant and update requests from IitoryAndOutIdClient to three dormitory services and
 * wraps their results in R. The three unsuffixed save methods read dorm_inout_type on each call.
 * With "0" they pass the dorm code and any time range. With "1" they call saveSxdlItoryAndOutId
 * with only outId, ioType and bedId. The A and B variants ignore that parameter and bedId, and the
 * update methods return the service's R unchanged.
 */
package com.drarara.thirdpart.feign;

import com.drarara.thirdpart.dormitory.service.IDormItoryAndOutIdAService;
import com.drarara.thirdpart.dormitory.service.IDormItoryAndOutIdBService;
import com.drarara.thirdpart.dormitory.service.IDormItoryAndOutIdService;

import java.util.List;

import lombok.AllArgsConstructor;

import org.springblade.core.tool.api.R;
import org.springblade.system.cache.SysCache;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.annotations.ApiIgnore;

@ApiIgnore
@RestController
@AllArgsConstructor
public class ItoryAndOutIdClient implements IitoryAndOutIdClient {

	@Autowired
	private IDormItoryAndOutIdService dormItoryAndOutIdService;

	@Autowired
	private IDormItoryAndOutIdAService dormItoryAndOutIdAService;

	@Autowired
	private IDormItoryAndOutIdBService dormItoryAndOutIdBService;
	/**
	 * Always reports success; a failure surfaces only as an exception from the service.
	 */
	@Override
	public R updateItoryRecord(String id) {
		dormItoryAndOutIdService.updateItoryRecord(id);
		return R.status(true);
	}

	@Override
	public R saveItoryAndOutId(String outId, String dormCode, String ioType, String bedId) {
		// With any value other than "0" or "1", null included, no service is called, yet the same
		// success message is returned.
		String dormInOutType	= SysCache.getParamByKey("dorm_inout_type");
		if("0".equals(dormInOutType)){
			dormItoryAndOutIdService.saveItoryAndOutId(outId, dormCode, ioType);
		}else if("1".equals(dormInOutType)){
			dormItoryAndOutIdService.saveSxdlItoryAndOutId(outId, ioType,bedId);
		}
		return R.success("授权完成");
	}

	@Override
	public R saveItoryAndOutIdWithTimeRange(String outId, String dormCode, String ioType, String bedId, String startTime, String endTime) {
		String dormInOutType	= SysCache.getParamByKey("dorm_inout_type");
		if("0".equals(dormInOutType)){
			dormItoryAndOutIdService.saveItoryAndOutIdWithTimeRange(outId, dormCode, ioType, startTime, endTime);
		}else if("1".equals(dormInOutType)){
			// In this mode startTime and endTime are dropped.
			dormItoryAndOutIdService.saveSxdlItoryAndOutId(outId, ioType,bedId);
		}
		return R.success("授权完成");
	}

	@Override
	public R saveItoryAndOutIdNew(String outId, String dormCode, String ioType, String bedId, String startTime, String endTime, Integer granttype) {
		String dormInOutType	= SysCache.getParamByKey("dorm_inout_type");
		if("0".equals(dormInOutType)){
			dormItoryAndOutIdService.saveItoryAndOutIdNew(outId, dormCode, ioType, startTime, endTime,granttype);
		}else if("1".equals(dormInOutType)){
			// granttype and the time range are not used in this mode.
			dormItoryAndOutIdService.saveSxdlItoryAndOutId(outId, ioType,bedId);
		}
		return R.success("授权完成");
	}

	@Override
	public R saveItoryAndOutIdNewA(String outId, String dormCode, String ioType, String bedId, String startTime, String endTime, Integer granttype) {
		dormItoryAndOutIdAService.saveItoryAndOutIdNew(outId, dormCode, ioType, startTime, endTime,granttype);
		return R.success("授权完成");
	}

	@Override
	public R saveItoryAndOutIdNewB(String outId, String buildingCode, String dormCode, String ioType, String bedId, String startTime, String endTime, Integer granttype) {
		dormItoryAndOutIdBService.saveItoryAndOutIdNew(outId, buildingCode,dormCode, ioType, startTime, endTime,granttype);
		return R.success("授权完成");
	}

	@Override
	public R updateCustDept(String id) {
		// Unlike the save methods, the service builds the R itself, so its status and message pass
		// through.
		return dormItoryAndOutIdService.updateCustDept(id);
	}

	@Override
	public R updateCustUser(String id){

		return dormItoryAndOutIdService.updateCustUser(id);

	}
	@Override
	public R updateCustDeptList (List<String> ids) {
		return dormItoryAndOutIdService.updateCustDeptList(ids);
	}

	@Override
	public R updateCustUserList(List<String> ids){

		return dormItoryAndOutIdService.updateCustUserList(ids);

	}

	@Override
	public R recordByTemplate(@RequestParam("stuNos") List<String> stuNos) {
		return R.data(dormItoryAndOutIdService.recordByTemplate(stuNos));
	}
}
