/*
 * Service over rows that map dorm codes to external ids, with every method bound to the poistore
 * data source. saveItoryAndOutId builds one row from its arguments plus the dorm type and ecode
 * system parameters, stamped with the current time. The update methods pass ids one at a time to
 * mapper calls and report success.
 */
package com.drarara.thirdpart.dormitory.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.drarara.basedata.feign.IAreasClient;
import com.drarara.basedata.vo.AreasVO;
import com.drarara.thirdpart.constant.CommonConstant;
import com.drarara.thirdpart.dormitory.entity.DormItoryAndOutId;
import com.drarara.thirdpart.dormitory.mapper.DormItoryAndOutIdMapper;
import com.drarara.thirdpart.dormitory.service.IDormItoryAndOutIdService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.springblade.core.tool.api.R;
import org.springblade.system.cache.SysCache;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 门禁内外部宿舍串关系
 */
@Service
@DS("poistore")
public class DormItoryAndOutIdServiceImpl  extends ServiceImpl<DormItoryAndOutIdMapper, DormItoryAndOutId> implements IDormItoryAndOutIdService {
	@Autowired
	private IAreasClient areasClient;

	@Override
	@DS("poistore")
	public R createItoryAndOutId() {
		//查询全部楼栋
		R<List<AreasVO>> buildingR = areasClient.getAllDormBuilding("");
		// Integer.parseInt throws NumberFormatException when the DORM_ITORY_TYPE parameter is
		// absent or not numeric.
		Integer dormType = Integer.parseInt(SysCache.getParamByKey(CommonConstant.DORM_ITORY_TYPE));
		if(buildingR.isSuccess()){
			List<AreasVO> buildings = buildingR.getData();
		}


		return R.success("同步完成");
	}

	@Override
	@DS("poistore")
	public void saveItoryAndOutId(String outId, String dormCode, String ioType){
		String dormType = SysCache.getParamByKey(CommonConstant.DORM_ITORY_TYPE);
		String ecode = SysCache.getParamByKey(CommonConstant.DORM_ITORY_ECODE);
		DormItoryAndOutId d = new DormItoryAndOutId();
		d.setEcode(ecode);
		d.setOutid(outId);
		d.setDormcode(dormCode);
		// Both Integer.valueOf calls throw NumberFormatException for a non-numeric dorm type
		// parameter or ioType, so nothing is saved.
		d.setDormtype(Integer.valueOf(dormType));
		d.setIotype(Integer.valueOf(ioType));
		// Formatting and then re-parsing the current time drops the milliseconds, so starttime and
		// updatedt hold the same whole-second value; the end time is a fixed literal in the same
		// pattern.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String startTime = sdf.format(new Date());
		String endTime ="2099-12-31 23:59:59";
		try{
			d.setStarttime(sdf.parse(startTime));
			d.setEndtime(sdf.parse(endTime));
			d.setUpdatedt(sdf.parse(startTime));
		} catch (ParseException e) {
			// A parse failure is rethrown unchecked; both inputs are produced in or written to the
			// same pattern.
			throw new UnsupportedOperationException("错误的时间格式");
		}
		d.setUpdateflag(CommonConstant.UPDATE_FLAG);
		this.save(d);
	}


	@Override
	@DS("poistore")
	public R updateCustDept(String id) {
		 baseMapper.updateCustDept(id);
		return R.status(true);
	}

	@Override
	@DS("poistore")
	public R updateCustUser(String id) {
		baseMapper.updateCustUser(id);
		return R.status(true);
	}

	@Override
	@DS("poistore")
	public R updateCustDeptList(List<String> ids) {
		// Calls the mapper once per id in list order; an empty list makes no calls and still
		// returns success.
		ids.stream().forEach(id->{
			baseMapper.updateCustDept(id);
		});
		return R.status(true);
	}

	@Override
	@DS("poistore")
	public R updateCustUserList(List<String> ids) {
		ids.stream().forEach(id->{
			baseMapper.updateCustUser(id);
		});
		return R.status(true);
	}


}
