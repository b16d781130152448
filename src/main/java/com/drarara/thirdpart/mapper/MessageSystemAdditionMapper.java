package com.drarara.thirdpart.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.entity.MessageSystem;
import com.drarara.thirdpart.vo.MessageSystemAdditionVO;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 系统消息 Mapper 接口
 *
 */
public interface MessageSystemAdditionMapper extends BaseMapper<MessageSystem> {

	/**
	 * 分页查询
	 *
	 * @param page 分页参数
	 * @param messageSystemAdditionVO 条件
	 * @return List<MessageSystemAdditionVO>
	 */
	List<MessageSystemAdditionVO> selectMessageSystemAdditionPage(IPage page, @Param("query") MessageSystemAdditionVO messageSystemAdditionVO);

}
