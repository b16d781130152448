/*
 * MyBatis-Plus mapper for StudentPhoto with one extra query listing photo view objects for the
 * value bound as grade.
 */
package com.drarara.integrating.aiface.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarara.basedata.entity.StudentPhoto;
import com.drarara.basedata.vo.StudentPhotoVO;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 校级人脸平台
 */
public interface SchoolFaceMapper extends BaseMapper<StudentPhoto> {

    List<StudentPhotoVO> getStudentPhotoListByGrade(@Param("grade") String grade);
}
