/*
 * Adds a paged custom query, a hard delete and a count of rows by code to the standard
 * MyBatis-Plus operations on the dormitory table.
 */
package com.drarara.thirdpart.dormitory.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.dormitory.entity.DormItory;
import com.drarara.thirdpart.dormitory.vo.DormItoryVO;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface DormItoryMapper extends BaseMapper<DormItory> {

	/**
	 * 自定义分页
	 *
	 * @param page
	 * @param dormItory
	 * @return
	 */
	List<DormItoryVO> dormItory(IPage<DormItoryVO> page, @Param("query") DormItoryVO dormItory);

	void realDel();

	/**
	 * The service treats a count of zero as meaning the record has not been synced yet.
	 */
	int queryCountByCode(String code);
}
