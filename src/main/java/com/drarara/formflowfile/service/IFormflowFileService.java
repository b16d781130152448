package com.drarara.formflowfile.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.drarara.formflowfile.entity.FormflowFile;
import com.drarara.formflowfile.vo.FormflowFileVO;

/**
 * 附件 服务类
 *
 */
public interface IFormflowFileService extends IService<FormflowFile> {

	/**
	 * 自定义分页
	 *
	 * @param page
	 * @param formflowFile
	 * @return
	 */
	IPage<FormflowFileVO> selectFormflowFilePage(IPage<FormflowFileVO> page, FormflowFileVO formflowFile);

}
