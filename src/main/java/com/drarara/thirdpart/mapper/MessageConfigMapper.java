package com.drarara.thirdpart.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.entity.MessageConfig;
import com.drarara.thirdpart.vo.MessageConfigVO;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 *  Mapper 接口
 */
public interface MessageConfigMapper extends BaseMapper<MessageConfig> {

	/**
	 * 自定义分页
	 *
	 * @param page
	 * @param messageConfig
	 * @return
	 */
	List<MessageConfigVO> selectMessageConfigPage(IPage page, @Param("query") MessageConfigVO messageConfig);

}
