/*
 * DingTalk binding view: the bound entity plus user name, real name and role name for display;
 * equality also compares the inherited entity fields.
 */
package com.drarara.thirdpart.vo;

import com.drarara.thirdpart.entity.DingTalkUser;

import io.swagger.annotations.ApiModel;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 钉钉用户绑定视图
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel(value = "DingTalkUserVO对象", description = "钉钉用户绑定")
public class DingTalkUserVO extends DingTalkUser {

	private static final long serialVersionUID = 1L;

	private String userName;

	private String realName;

	private String roleName;
}
