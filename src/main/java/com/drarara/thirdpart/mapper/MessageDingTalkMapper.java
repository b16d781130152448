package com.drarara.thirdpart.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.entity.MessageDingTalk;
import com.drarara.thirdpart.vo.MessageDingTalkVO;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 钉钉消息记录表 Mapper 接口
 */
public interface MessageDingTalkMapper extends BaseMapper<MessageDingTalk> {

	/**
	 * 自定义分页
	 *
	 * @param page
	 * @param messageDingTalk
	 * @return
	 */
	List<MessageDingTalkVO> selectMessageDingTalkPage(IPage page, @Param("query") MessageDingTalk messageDingTalk);

}
