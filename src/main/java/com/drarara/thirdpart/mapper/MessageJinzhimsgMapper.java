package com.drarara.thirdpart.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.entity.MessageJinzhimsg;
import com.drarara.thirdpart.vo.MessageJinzhimsgVO;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 金智消息记录表 Mapper 接口
 */
public interface MessageJinzhimsgMapper extends BaseMapper<MessageJinzhimsg> {

	List<MessageJinzhimsgVO> selectMessageJinzhimsgPage(IPage page, @Param("query") MessageJinzhimsgVO vo);
}
