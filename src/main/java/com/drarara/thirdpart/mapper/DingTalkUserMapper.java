package com.drarara.thirdpart.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.thirdpart.entity.DingTalkUser;
import com.drarara.thirdpart.vo.DingTalkUserVO;

import java.util.List;

/**
 *  Mapper 接口
 */
public interface DingTalkUserMapper extends BaseMapper<DingTalkUser> {

	/**
	 * 自定义分页
	 *
	 * @param page
	 * @param dingTalkUser
	 * @return
	 */
	List<DingTalkUserVO> selectDingTalkUserPage(IPage page, DingTalkUserVO dingTalkUser);

}
