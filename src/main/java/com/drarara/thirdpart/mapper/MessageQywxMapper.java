package com.drarara.thirdpart.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.entity.MessageQywx;
import com.drarara.thirdpart.vo.MessageQywxVO;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 *  Mapper 接口
 */
public interface MessageQywxMapper extends BaseMapper<MessageQywx> {

	/**
	 * 自定义分页
	 *
	 * @param page
	 * @param messageQywx
	 * @return
	 */
	List<MessageQywxVO> selectMessageQywxPage(IPage page, @Param("query") MessageQywxVO messageQywx);

}
