/*
 * MyBatis-Plus mapper giving the sync service CRUD on dormitory record rows.
 */
package com.drarara.integrating.gdxy.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarara.thirdpart.dormitory.entity.DormitoryRecord;

	public interface GdxyMapper  extends BaseMapper<DormitoryRecord>{



	}
