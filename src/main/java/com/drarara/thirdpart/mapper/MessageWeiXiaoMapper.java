package com.drarara.thirdpart.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.entity.MessageWeiXiao;
import com.drarara.thirdpart.vo.MessageWeiXiaoVO;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 第三方服务的微信消息租 Mapper 接口
 */
public interface MessageWeiXiaoMapper extends BaseMapper<MessageWeiXiao> {

	/**
	 * 自定义分页
	 */
	List<MessageWeiXiaoVO> selectMessageWeiXiaoPage(IPage page, @Param("query") MessageWeiXiaoVO messageWeiXiao);

}
