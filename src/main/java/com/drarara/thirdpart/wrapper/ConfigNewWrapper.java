/*
 * Turns a ConfigNew entity into its ConfigNewVO by copying matching properties, with no fields
 * added or changed.
 */
package com.drarara.thirdpart.wrapper;

import com.drarara.thirdpart.entity.ConfigNew;
import com.drarara.thirdpart.vo.ConfigNewVO;

import java.util.Objects;

import org.springblade.core.mp.support.BaseEntityWrapper;
import org.springblade.core.tool.utils.BeanUtil;

/**
 * 第三平台对接配置 包装类,返回视图层所需的字段
 *
 * @ClassName ConfigNewWrapper  
 *
 */
public class ConfigNewWrapper extends BaseEntityWrapper<ConfigNew, ConfigNewVO> {

    public static ConfigNewWrapper build() {
		return new ConfigNewWrapper();
 	}

	@Override
	public ConfigNewVO entityVO(ConfigNew configNew) {
		// If the copy yields null, requireNonNull throws NullPointerException instead of returning
		// null to the caller.
		return Objects.requireNonNull(BeanUtil.copy(configNew, ConfigNewVO.class));
	}

}
