/*
 * Extends the record entity with query filters (student number or name, a list of student numbers,
 * a time range, a record type, building and door codes) and with student details for display.
 * Lombok generates the accessors, and equals and hashCode compare only the fields declared here,
 * not the inherited ones.
 */
package com.drarara.thirdpart.dormitory.vo;

import com.drarara.thirdpart.dormitory.entity.DormitoryRecord;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 刷卡记录视图实体类
 */
@Data
@EqualsAndHashCode(callSuper = false)
@ApiModel(value = "DormItoryRecordVO对象", description = "DormItoryRecordVO对象")
public class DormItoryRecordVO extends DormitoryRecord {
	private static final long serialVersionUID = 1L;

	@ApiModelProperty(value = "学号（查询时学号或姓名）")
	private String studentNo;
	@ApiModelProperty(value = "学号列表")
	private List<String> stuList;
	/**
	 * The start and end times are plain strings in the yyyy-MM-dd HH:mm:ss form their descriptions
	 * give. This class does not parse or check them.
	 */
	@ApiModelProperty(value = "开始时间 yyyy-MM-dd HH:mm:ss")
	private String startTime;
	@ApiModelProperty(value = "结束时间 yyyy-MM-dd HH:mm:ss")
	private String endTime;
	@ApiModelProperty(value = "记录类型 1宿舍 2门禁")
	private String itoryType;
	@ApiModelProperty(value = "宿舍楼栋（字典 dorm_inout_dorms）")
	private String symj;
	@ApiModelProperty(value = "门禁（字典 dorm_inout_doors）")
	private String mjdm;
	@ApiModelProperty(value = "姓名")
	private String studentName;
	@ApiModelProperty(value = "性别")
	private String sex;
	@ApiModelProperty(value = "院系")
	private String deptName;
	@ApiModelProperty(value = "专业")
	private String majorName;
	@ApiModelProperty(value = "班级")
	private String className;
}
