package com.drarara.thirdpart.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.entity.MessageDdjd;
import com.drarara.thirdpart.vo.MessageDdjdVO;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * ddjd消息记录表 Mapper 接口
 */
public interface MessageDdjdMapper extends BaseMapper<MessageDdjd> {

	List<MessageDdjdVO> selectMessageDdjdPage(IPage page, @Param("query") MessageDdjdVO vo);
}
