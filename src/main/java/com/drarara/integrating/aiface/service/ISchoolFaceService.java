/*
 * Service contract for the face-platform sync; syncPhoto takes the photo type and reports the
 * outcome as R.
 */
package com.drarara.integrating.aiface.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.drarara.basedata.entity.StudentPhoto;

import org.springblade.core.tool.api.R;

/**
 * 校级人脸平台service
 */
public interface ISchoolFaceService extends IService<StudentPhoto> {

    R syncPhoto(String photoType);
}
