package com.drarara.thirdpart.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.entity.MessageReception;
import com.drarara.thirdpart.vo.MessageReceptionVO;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 *  Mapper 接口
 */
public interface MessageReceptionMapper extends BaseMapper<MessageReception> {

	/**
	 * 自定义分页
	 *
	 * @param page
	 * @param messageReception
	 * @return
	 */
	List<MessageReceptionVO> selectMessageReceptionPage(IPage page, @Param("query") MessageReceptionVO messageReception);

}
