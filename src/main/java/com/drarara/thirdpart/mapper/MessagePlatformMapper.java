package com.drarara.thirdpart.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.entity.MessagePlatform;
import com.drarara.thirdpart.vo.MessagePlatformVO;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 *  Mapper 接口
 */
public interface MessagePlatformMapper extends BaseMapper<MessagePlatform> {

	/**
	 * 自定义分页
	 *
	 * @param page
	 * @param messagePlatform
	 * @return
	 */
	List<MessagePlatformVO> selectMessagePlatformPage(IPage page, @Param("query") MessagePlatformVO messagePlatform);

}
