package com.drarara.integrating.aiface.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.drarara.integrating.aiface.entity.AiFaceRecord;

import java.io.File;

import org.springblade.core.tool.api.R;

/**
 * 人脸识别记录 服务类
 */
public interface IAiFaceRecordService extends IService<AiFaceRecord> {

	/**
	 * 申请人脸平台 access_token 并缓存
	 */
	void cacheToken();

	/**
	 * 照片校验
	 */
	R photoCheck(File photo, String photosign);

	/**
	 * 下发访客名单
	 */
	R addVisitor(String photoUrl, String name, String zjh, String begin, String end, String phone, String dept, String bfr, String bfroutid, String beizhu, String places);

	/**
	 * 移除访客名单
	 */
	R removeVisitor(String name, String zjh);

	/**
	 * 接收识别记录数据，返回加密后的应答
	 */
	String receiveRecord(String request_data);
}
