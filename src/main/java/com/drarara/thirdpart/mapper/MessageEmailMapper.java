package com.drarara.thirdpart.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.entity.MessageEmail;
import com.drarara.thirdpart.vo.MessageEmailVO;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 邮箱消息记录表 Mapper 接口
 */
public interface MessageEmailMapper extends BaseMapper<MessageEmail> {

	List<MessageEmailVO> selectMessageEmailPage(IPage page, @Param("query") MessageEmailVO vo);
}
