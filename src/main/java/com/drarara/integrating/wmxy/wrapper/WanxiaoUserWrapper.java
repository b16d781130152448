/*
 * Converts account entities to view objects by copying properties; build gives a fresh instance
 * for each use.
 */
package com.drarara.integrating.wmxy.wrapper;

import com.drarara.integrating.wmxy.entity.WanxiaoUser;
import com.drarara.integrating.wmxy.vo.WanxiaoUserVO;

import java.util.Objects;

import org.springblade.core.mp.support.BaseEntityWrapper;
import org.springblade.core.tool.utils.BeanUtil;

/**
 * 完美校园账号表包装类,返回视图层所需的字段
 */
public class WanxiaoUserWrapper extends BaseEntityWrapper<WanxiaoUser, WanxiaoUserVO> {

	/**
	 * 构造器
	 *
	 * @return 返回数据
	 */
	public static WanxiaoUserWrapper build() {
		return new WanxiaoUserWrapper();
	}

	@Override
	public WanxiaoUserVO entityVO(WanxiaoUser wanxiaoUser) {
		// Properties are copied into a new VO; requireNonNull turns a null copy result into a
		// NullPointerException.
		return Objects.requireNonNull(BeanUtil.copy(wanxiaoUser, WanxiaoUserVO.class));
	}

}
