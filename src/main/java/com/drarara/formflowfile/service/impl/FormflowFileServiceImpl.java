/*
 * Spring service for attachment records that inherits MyBatis-Plus CRUD operations and adds one
 * custom paged query.
 */
package com.drarara.formflowfile.service.impl;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.drarara.formflowfile.entity.FormflowFile;
import com.drarara.formflowfile.mapper.FormflowFileMapper;
import com.drarara.formflowfile.service.IFormflowFileService;
import com.drarara.formflowfile.vo.FormflowFileVO;

import org.springframework.stereotype.Service;

/**
 * 附件 服务实现类
 *
 */
@Service
public class FormflowFileServiceImpl extends ServiceImpl<FormflowFileMapper, FormflowFile> implements IFormflowFileService {

	@Override
	public IPage<FormflowFileVO> selectFormflowFilePage(IPage<FormflowFileVO> page, FormflowFileVO formflowFile) {
		// The mapper's list is stored as the page's records, and the caller gets back the same
		// page object it passed in.
		return page.setRecords(baseMapper.selectFormflowFilePage(page, formflowFile));
	}

}
