package com.drarara.thirdpart.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.entity.MessageWmxy;
import com.drarara.thirdpart.vo.MessageWmxyVO;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 *  Mapper 接口
 */
public interface MessageWmxyMapper extends BaseMapper<MessageWmxy> {

	/**
	 * 自定义分页
	 *
	 * @param page
	 * @param messageWmxy
	 * @return
	 */
	List<MessageWmxyVO> selectMessageWmxyPage(IPage page, @Param("query") MessageWmxyVO messageWmxy);

}
