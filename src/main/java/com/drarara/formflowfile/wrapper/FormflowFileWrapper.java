/*
 * Turns attachment entities into view objects by copying matching properties, with instances
 * obtained through the static build factory.
 */
package com.drarara.formflowfile.wrapper;

import com.drarara.formflowfile.entity.FormflowFile;
import com.drarara.formflowfile.vo.FormflowFileVO;

import java.util.Objects;

import org.springblade.core.mp.support.BaseEntityWrapper;
import org.springblade.core.tool.utils.BeanUtil;

/**
 * 附件包装类,返回视图层所需的字段
 *
 */
public class FormflowFileWrapper extends BaseEntityWrapper<FormflowFile, FormflowFileVO>  {

	public static FormflowFileWrapper build() {
		return new FormflowFileWrapper();
 	}

	@Override
	public FormflowFileVO entityVO(FormflowFile formflowFile) {

		// requireNonNull turns a null copy result into a NullPointerException, so callers never
		// receive a null view object.
		return Objects.requireNonNull(BeanUtil.copy(formflowFile, FormflowFileVO.class));
	}

}
