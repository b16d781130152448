package com.drarara.thirdpart.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.entity.ConfigNew;
import com.drarara.thirdpart.vo.ConfigNewVO;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 *  Mapper 接口
 */
public interface ConfigNewMapper extends BaseMapper<ConfigNew> {

	/**
	 * 自定义分页
	 *
	 * @param page
	 * @param configNew
	 * @return
	 */
	List<ConfigNewVO> selectConfigNewPage(IPage page, @Param("query") ConfigNewVO configNew);

}
