package com.drarara.thirdpart.poa.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.springblade.system.user.entity.User;

/**
 * 平台用户 Mapper 接口，POAServiceImpl 的 baseMapper
 */
public interface POAMapper extends BaseMapper<User> {

}
