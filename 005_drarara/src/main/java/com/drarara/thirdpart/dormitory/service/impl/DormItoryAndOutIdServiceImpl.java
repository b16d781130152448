/*
 * Rebuilds and serves a table that maps student numbers to dormitory codes in the "poistore"
 * datasource. createItoryAndOutId clears the table, fetches every dorm building from the areas
 * client, asks the dorm-stay service for each building's student beds, and writes one row per
 * student through saveItoryAndOutId. The DORM_ITORY_TYPE system parameter picks which level of the
 * building a row points at, and both sync methods read it. The two page queries read rows through
 * the mapper, then make remote calls for each row to fill in display names.
 */
package com.drarara.thirdpart.dormitory.service.impl;

import cn.hutool.core.util.StrUtil;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.drarara.basedata.dto.StudentDTO;
import com.drarara.basedata.feign.IAreasClient;
import com.drarara.basedata.feign.IBedClient;
import com.drarara.basedata.vo.AreasVO;
import com.drarara.thirdpart.constant.CommonConstant;
import com.drarara.thirdpart.dormitory.entity.DormItoryAndOutId;
import com.drarara.thirdpart.dormitory.feign.DormStayFeign;
import com.drarara.thirdpart.dormitory.mapper.DormItoryAndOutIdMapper;
import com.drarara.thirdpart.dormitory.service.IDormItoryAndOutIdService;
import com.drarara.thirdpart.dormitory.vo.DormItoryAndOutIdVO;
import com.drarara.thirdpart.dormitory.vo.DormItoryRecordVO;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.tool.api.R;
import org.springblade.core.tool.utils.StringUtil;
import org.springblade.system.cache.SysCache;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@DS("poistore")
public class DormItoryAndOutIdServiceImpl extends ServiceImpl<DormItoryAndOutIdMapper, DormItoryAndOutId> implements IDormItoryAndOutIdService {

    private static final Logger log = LoggerFactory.getLogger(DormItoryAndOutIdServiceImpl.class);

    @Autowired
    private IAreasClient areasClient;
    @Autowired
    private IBedClient bedClient;
    @Autowired
    private DormStayFeign dormStayFeign;

    /**
     * 按楼栋同步学生与宿舍的对应关系
     *
     * @return
     */
    @Override
    @DS("poistore")
    public R createItoryAndOutId() {
        //1.查询所有楼栋
        R<List<AreasVO>> buildingR = areasClient.getAllDormBuilding("");
        // The parameter is parsed before the building result is checked, so an unset or
        // non-numeric value throws NumberFormatException before anything is deleted.
        int itoryType = Integer.parseInt(SysCache.getParamByKey("DORM_ITORY_TYPE"));
        // The table is cleared only when the building query succeeds; on failure the existing rows
        // stay and the remote message is returned.
        if(buildingR.isSuccess()){
            //先删除所有的数据
            baseMapper.realDel();
            List<AreasVO> buildingList = buildingR.getData();
            // Buildings are handled one at a time; a building whose bed query fails is skipped
            // without notice while the others still sync.
            buildingList.stream().forEach(build->{
                //2.查询楼栋下学生床位信息
                R r = dormStayFeign.queryStudentBedByBuilding(build.getId());
                if(r.isSuccess()){
                    // The dorm-stay payload is an untyped list of maps keyed by upper-case column
                    // names such as STUDENT_NO.
                    List<Map<String, String>> list = (List<Map<String, String>>) r.getData();
                    list.stream().forEach(map->{
                        String dormCode = "";
                        String outId = map.get("STUDENT_NO");
                        // Type 3 maps to the building id, 4 to UNIT_ID, 5 to FLOOR_ID and 6 to
                        // ROOM_ID; with type 5 and a row {STUDENT_NO=S01, FLOOR_ID=12} the saved
                        // dorm code is "12". Any other type leaves the code empty, so no row is
                        // saved.
                        if(itoryType == 3){
                            dormCode = String.valueOf(build.getId());
                        }else if(itoryType == 4){
                            dormCode = map.get("UNIT_ID");
                        }else if(itoryType == 5){
                            dormCode = map.get("FLOOR_ID");
                        }else if(itoryType == 6){
                            dormCode = map.get("ROOM_ID");
                        }
                        // Rows without a student number or without an id for the chosen level are
                        // skipped, and synced rows always get io type "1".
                        if(StringUtil.isNotBlank(outId) && StringUtil.isNotBlank(dormCode)){
                            saveItoryAndOutId(outId,dormCode, "1");
                        }
                    });
                }
            });
        } else {
            return R.fail(buildingR.getMsg());
        }
        return R.success("同步完成");
    }

    /**
     *
     * @param outId
     * @param dormCode
     * @param ioType
     * @description 保存学号与宿舍的对应关系
     * @return void
     */
    @DS("poistore")
    @Override
    public void saveItoryAndOutId(String outId, String dormCode, String ioType) {
        // Both parameters are read again on each call; Integer.valueOf throws
        // NumberFormatException if DORM_ITORY_TYPE or ioType is not numeric.
        String dormType = SysCache.getParamByKey("DORM_ITORY_TYPE");
        String ecode = SysCache.getParamByKey("DORM_ITORY_ECODE");
        DormItoryAndOutId d = new DormItoryAndOutId();
        d.setEcode(ecode);
        d.setOutid(outId);
        d.setDormcode(dormCode);
        d.setDormtype(Integer.valueOf(dormType));
        d.setIotype(Integer.valueOf(ioType));
        // Formatting the current time and parsing it back drops the milliseconds, so the start
        // time and the update time are the same whole-second value.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String startTime = sdf.format(new Date());
        //默认结束时间为2099-12-31，永不过期
        String endTime = "2099-12-31 23:59:59";
        try {
            d.setStarttime(sdf.parse(startTime));
            d.setEndtime(sdf.parse(endTime));
            d.setUpdatedt(sdf.parse(startTime));
        } catch (ParseException e) {
            // The fixed pattern matches the strings built above, so the checked ParseException is
            // only rethrown as an unchecked exception.
            throw new UnsupportedOperationException("错误的时间格式");
        }
        d.setUpdateflag(CommonConstant.UPDATE_FLAG);
        // Each call inserts a new row without looking for an existing one for the same student, so
        // createItoryAndOutId relies on its earlier table wipe.
        this.save(d);
    }

    /**
     * @description 更新门禁部门
     * @param id 主键id
     * @return R
     */
    @DS("poistore")
    @Override
    public R updateCustDept(String id) {
        baseMapper.updateCustDept(id);
        // The result is always a success status, and the mapper's outcome is not checked.
        return R.status(true);
    }

    /**
     * @description 更新门禁用户
     * @param id 主键id
     * @return R
     */
    @DS("poistore")
    @Override
    public R updateCustUser(String id) {
        baseMapper.updateCustUser(id);
        return R.status(true);
    }

    /**
     * @description 批量更新门禁部门
     * @param ids 主键id
     * @return R
     */
    @DS("poistore")
    @Override
    public R updateCustDeptList(List<String> ids) {
        // Ids are updated one statement at a time; an exception on one id stops the ids after it.
        ids.stream().forEach(id->{
            baseMapper.updateCustDept(id);
        });
        return R.status(true);
    }

    /**
     * @description 批量更新门禁用户
     * @param ids 主键id
     * @return R
     */
    @DS("poistore")
    @Override
    public R updateCustUserList(List<String> ids) {
        ids.stream().forEach(id->{
            baseMapper.updateCustUser(id);
        });
        return R.status(true);
    }

    /**
     * @description 查询当前表数据
     * @param page
     * @param dormItoryAndOutId
     * @return
     */
    @DS("poistore")
    @Override
    public IPage<DormItoryAndOutIdVO> selectDormItoryAndOutIdPage(IPage<DormItoryAndOutIdVO> page, DormItoryAndOutIdVO dormItoryAndOutId) {
        // Wraps the search key in % for a LIKE match. This changes the caller's VO, so passing the
        // same object again wraps it twice and "abc" becomes "%%abc%%".
        if(StrUtil.isNotBlank(dormItoryAndOutId.getQueryKey())){
            dormItoryAndOutId.setQueryKey("%" + dormItoryAndOutId.getQueryKey() + "%");
        }
        List<DormItoryAndOutIdVO> list = baseMapper.dormItoryAndOutId(page, dormItoryAndOutId);
        list.stream().forEach(vo->{
            // dormcode must parse as a Long, and together with dormtype it selects the resource
            // whose name is shown. A failed lookup leaves typeName unset.
            R r = bedClient.getResourcesName(Long.valueOf(vo.getDormcode()), vo.getDormtype());
            if(r.isSuccess()){
                vo.setTypeName(String.valueOf(r.getData()));
            }
            // Makes one remote call per row; a failed or empty reply leaves the student name blank
            // and does not fail the page.
            R<StudentDTO> stuR = dormStayFeign.getStudentByNo(vo.getOutid());
            if (stuR.isSuccess() && stuR.getData() != null) {
                StudentDTO stu = stuR.getData();
                vo.setStudentName(stu.getStudentName());
            }
        });
        // The enriched list replaces the page's records, and the same page object passed in is
        // returned.
        return page.setRecords(list);
    }

    /**
     * @description 查询更新日志
     * @param page
     * @param dormItoryRecord
     * @return
     */
    @DS("poistore")
    @Override
    public IPage<DormItoryRecordVO> recordPage(IPage<DormItoryRecordVO> page, DormItoryRecordVO dormItoryRecord) {
        if(StrUtil.isNotBlank(dormItoryRecord.getQueryKey())){
            // Uses the same LIKE wrapping as the dormitory page and changes the caller's VO in the
            // same way.
            dormItoryRecord.setQueryKey("%" + dormItoryRecord.getQueryKey() + "%");
        }
        List<DormItoryRecordVO> list = baseMapper.record(page, dormItoryRecord);
        list.stream().forEach(vo->{
            log.info("studentNo--------------->"+vo.getStudentNo());
            // Rows without a student number skip the remote lookup and keep only the columns from
            // the mapper.
            if(vo.getStudentNo() != null && StringUtil.isNotBlank(vo.getStudentNo())){
                // A successful reply copies the department, major, class, name and sex onto the
                // log row.
                R<StudentDTO> r = dormStayFeign.getStudentByNo(vo.getStudentNo());
                if (r.isSuccess() && r.getData() != null) {
                    StudentDTO stu = r.getData();
                    vo.setDeptName(stu.getDeptName());
                    vo.setMajorName(stu.getMajorName());
                    vo.setClassName(stu.getClassName());
                    vo.setStudentName(stu.getStudentName());
                    vo.setSex(stu.getSex());
                }
            }
        });
        return page.setRecords(list);
    }

}
