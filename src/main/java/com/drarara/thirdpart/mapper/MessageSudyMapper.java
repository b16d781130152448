package com.drarara.thirdpart.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.entity.MessageSudy;
import com.drarara.thirdpart.vo.MessageSudyVO;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 学习通的消息 Mapper 接口
 *
 */
public interface MessageSudyMapper extends BaseMapper<MessageSudy> {

	/**
	 * 分页查询
	 *
	 * @param page 分页参数
	 * @param messageSudyVO 条件
	 * @return List<MessageSudyVO>
	 */
	List<MessageSudyVO> selectMessagePage(IPage page, @Param("query") MessageSudyVO messageSudyVO);

}
