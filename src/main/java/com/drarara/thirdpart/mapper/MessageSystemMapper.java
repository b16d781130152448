package com.drarara.thirdpart.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.entity.MessageSystem;
import com.drarara.thirdpart.vo.MessageSystemVO;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 *  Mapper 接口
 */
public interface MessageSystemMapper extends BaseMapper<MessageSystem> {

	/**
	 * 自定义分页
	 *
	 * @param page
	 * @param messageSystem
	 * @return
	 */
	List<MessageSystemVO> selectMessageSystemPage(IPage page, @Param("query") MessageSystemVO messageSystem);

}
