/*
 * Syncs student bed assignments into DormItoryAndOutId rows on the poistore datasource.
 * createItoryAndOutId walks every dorm building returned by the areas client and fetches its beds.
 * For each bed it picks a dorm code from the bed's building, unit, floor or room id according to
 * the DORM_ITORY_TYPE parameter. It then hands the bed to saveItoryAndOutId, which builds and
 * inserts one row. The cust update methods pass ids straight to the mapper and report success
 * whatever the update touched.
 */
package com.drarara.thirdpart.dormitory.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.drarara.basedata.feign.IAreasClient;
import com.drarara.basedata.vo.AreasVO;
import com.drarara.dormStay.feign.IStudentbedClient;
import com.drarara.dormStay.vo.StudentbedVO;
import com.drarara.thirdpart.constant.CommonConstant;
import com.drarara.thirdpart.dormitory.entity.DormItoryAndOutId;
import com.drarara.thirdpart.dormitory.mapper.DormItoryAndOutIdMapper;
import com.drarara.thirdpart.dormitory.service.IDormItoryAndOutIdService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springblade.core.tool.api.R;
import org.springblade.system.cache.SysCache;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@DS("poistore")
public class DormItoryAndOutIdServiceImpl extends ServiceImpl<DormItoryAndOutIdMapper, DormItoryAndOutId> implements IDormItoryAndOutIdService {

    @Autowired
    private IStudentbedClient studentbedClient;
    @Autowired
    private IAreasClient areasClient;

    @Override
    @DS("poistore")
    public R createItoryAndOutId() {
        R<List<AreasVO>> buildingR = areasClient.getAllDormBuilding("");
        // A missing or non-numeric parameter throws NumberFormatException here, after the building
        // fetch but before any row is saved.
        int itoryType = Integer.parseInt(SysCache.getParamByKey("DORM_ITORY_TYPE"));
        // A failed building or bed query skips its rows, and the method then reports
        // failure.
        AtomicBoolean failed = new AtomicBoolean(false);
        if(buildingR.isSuccess()){
            List<AreasVO> buildingList = buildingR.getData();
            // A failed bed query for one building only marks failure; the loop keeps going, so
            // rows for other buildings are still saved.
            buildingList.stream().forEach(build->{
                R r = studentbedClient.queryStudentBedByBuilding(build.getId());
                if(r.isSuccess()){
                    List<StudentbedVO> list = (List<StudentbedVO>) r.getData();
                    list.stream().forEach(vo->{
                        String outId = vo.getStudentNo();
                        String dormCode="";
                        // Example: with type 5 and a bed whose floorId is 12, dormCode becomes
                        // "12". With a type outside 3–6, or a null id at the chosen level,
                        // dormCode stays empty and the row is still saved.
                        if(itoryType == 3 && vo.getBuildingId() != null){
                            dormCode = String.valueOf(vo.getBuildingId());
                        }else if(itoryType == 4 && vo.getUnitId() != null){
                            dormCode = String.valueOf(vo.getUnitId());
                        }else if(itoryType == 5 && vo.getFloorId() != null){
                            dormCode = String.valueOf(vo.getFloorId());
                        }else if(itoryType == 6 && vo.getRoomId() != null){
                            dormCode = String.valueOf(vo.getRoomId());
                        }
                        // ioType is always "1" on this path.
                        saveItoryAndOutId(outId,dormCode,"1");
                    });
                }else{
                    failed.set(true);
                }
            });
        }else{
            failed.set(true);
        }
        if(failed.get()){
            return R.fail("同步失败");
        }
        return R.success("同步完成");
    }

    @Override
    @DS("poistore")
    public void saveItoryAndOutId(String outId,String dormCode, String ioType) {
        // Both parameters are reread from the cache on each call, so a bulk sync does two lookups
        // per bed; dormType must be numeric or Integer.valueOf below throws.
        String dormType = SysCache.getParamByKey("DORM_ITORY_TYPE");
        String ecode = SysCache.getParamByKey("DORM_ITORY_ECODE");
        DormItoryAndOutId d = new DormItoryAndOutId();
        d.setEcode(ecode);
        d.setOutid(outId);
        d.setDormcode(dormCode);
        d.setDormtype(Integer.valueOf(dormType));
        d.setIotype(Integer.valueOf(ioType));
        // Formatting and then parsing the current time drops milliseconds, so 10:15:30.742 is
        // stored as 10:15:30; starttime and updatedt share that value.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String startTime = sdf.format(new Date());
        String endTime = "2099-12-31 23:59:59";
        // The checked ParseException is wrapped in an unchecked exception, so the interface method
        // needs no throws clause.
        try {
            d.setStarttime(sdf.parse(startTime));
            d.setEndtime(sdf.parse(endTime));
            d.setUpdatedt(sdf.parse(startTime));
        } catch (ParseException e) {
            throw new UnsupportedOperationException("错误的时间格式");
        }
        d.setUpdateflag(CommonConstant.UPDATE_FLAG);
        // Plain insert with no existence check, so rerunning the sync adds another row for the
        // same student.
        this.save(d);
    }

    @Override
    @DS("poistore")
    public R updateCustDept(String id) {
        // Reports success without any result from the mapper, whose method is void.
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
        // Ids are updated one at a time in list order; an empty list makes no calls and still
        // reports success, and a null list throws NullPointerException.
        ids.stream().forEach(id->{
            baseMapper.updateCustDept(id);
        });
        return R.status(true);
    }

    @Override
    @DS("poistore")
    public R updateCustUserList(List<String> ids) {
        // Same per-id loop as updateCustDeptList, using the user update.
        ids.stream().forEach(id->{
            baseMapper.updateCustUser(id);
        });
        return R.status(true);
    }
}
