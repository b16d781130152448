package com.drarara.formflowfile.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarara.formflowfile.entity.FormflowFile;
import com.drarara.formflowfile.vo.FormflowFileVO;

import java.util.List;

/**
 * 附件 Mapper 接口
 *
 */
public interface FormflowFileMapper extends BaseMapper<FormflowFile> {

	/**
	 * 自定义分页
	 *
	 * @param page
	 * @param formflowFile
	 * @return
	 */
	List<FormflowFileVO> selectFormflowFilePage(IPage page, FormflowFileVO formflowFile);


}
