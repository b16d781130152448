package com.drarara.thirdpart.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.entity.MessageShort;
import com.drarara.thirdpart.vo.MessageShortVO;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * <p>
 * 短信表 Mapper 接口
 * </p>
 *
 */
public interface MessageShortMapper extends BaseMapper<MessageShort> {


  /**
   * 自定义分页
   *
   * @param page
   * @param messageShort
   * @return
   */
  List<MessageShortVO> selectMessageShortPage(IPage page, @Param("query") MessageShortVO messageShort);

  }
