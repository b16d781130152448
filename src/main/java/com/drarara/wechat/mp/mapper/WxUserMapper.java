/*
 * Mapper for WeChat user bindings that adds one paged query returning view rows.
 */
package com.drarara.wechat.mp.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.wechat.mp.entity.WxUser;
import com.drarara.wechat.mp.vo.WxUserVO;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 微信用户绑定 Mapper
 */
public interface WxUserMapper extends BaseMapper<WxUser> {

	/**
	 * Passing page turns on pagination; the filter object is bound as "query" for the statement.
	 */
	List<WxUserVO> selectWechatUserPage(IPage page, @Param("query") WxUserVO wechatUser);
}
