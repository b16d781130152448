/*
 * Serializable holder for four user identifiers (account, candidateNo, idCard and noticeNo), all
 * plain strings with Lombok-generated accessors, equals and hashCode, and with no validation on
 * any of them.
 */
package com.drarara.thirdpart.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;

@Data
@ApiModel(value = "UserInfoVO", description = "用户信息")
public class UserInfoVO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 用户账号（学号）
     */
    @ApiModelProperty(value = "用户账号（学号）")
    private String account;

    /**
     * 考生号
     */
    @ApiModelProperty(value = "考生号")
    private String candidateNo;

    /**
     * 身份证号
     */
    @ApiModelProperty(value = "身份证号")
    private String idCard;

    /**
     * 通知书号
     */
    @ApiModelProperty(value = "通知书号")
    private String noticeNo;

}
