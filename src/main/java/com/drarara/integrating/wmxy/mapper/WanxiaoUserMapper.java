/*
 * Data access for the account table, adding one paged query to the generic mapper.
 */
package com.drarara.integrating.wmxy.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.integrating.wmxy.entity.WanxiaoUser;
import com.drarara.integrating.wmxy.vo.WanxiaoUserVO;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 完美校园账号表 Mapper 接口
 */
public interface WanxiaoUserMapper extends BaseMapper<WanxiaoUser> {
	/**
	 * The VO is bound as query; its query key arrives already wrapped in % by the service.
	 */
	List<WanxiaoUserVO> selectWanxiaoUserPage(IPage page, @Param("query") WanxiaoUserVO wanxiaoUser);
}
