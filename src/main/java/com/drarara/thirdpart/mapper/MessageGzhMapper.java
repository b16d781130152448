package com.drarara.thirdpart.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.entity.MessageGzh;
import com.drarara.thirdpart.vo.MessageGzhVO;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 *  Mapper 接口
 */
public interface MessageGzhMapper extends BaseMapper<MessageGzh> {

	/**
	 * 自定义分页
	 *
	 * @param page
	 * @param messageGzh
	 * @return
	 */
	List<MessageGzhVO> selectMessageGzhPage(IPage page, @Param("query") MessageGzhVO messageGzh);

}
