package com.drarara.thirdpart.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.entity.MessageZgdx;
import com.drarara.thirdpart.vo.MessageZgdxVO;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 中国电信消息记录表 Mapper 接口
 */
public interface MessageZgdxMapper extends BaseMapper<MessageZgdx> {

	List<MessageZgdxVO> selectMessageZgdxPage(IPage page, @Param("query") MessageZgdxVO vo);
}
