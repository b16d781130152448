/*
 * Stand-in for BladeX's mp.basic.BasicServiceImpl: the open-source BaseServiceImpl (audit fields,
 * logical delete) under the name this service uses.
 */
package org.springblade.core.mp.basic;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import org.springblade.core.mp.base.BaseEntity;
import org.springblade.core.mp.base.BaseServiceImpl;

public class BasicServiceImpl<M extends BaseMapper<T>, T extends BaseEntity> extends BaseServiceImpl<M, T> implements BasicService<T> {
}
