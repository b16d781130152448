package com.drarara.thirdpart.dormitory.vo;

import com.drarara.thirdpart.dormitory.entity.DormItory;

import io.swagger.annotations.ApiModel;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * DormItory视图实体类
 */
@Data
@EqualsAndHashCode(callSuper = false)
@ApiModel(value = "DormItoryVO对象", description = "DormItoryVO对象")
public class DormItoryVO extends DormItory {
	private static final long serialVersionUID = 1L;
}
