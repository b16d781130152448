/*
 * Request to send a platform message to recipients chosen by account, department, group, email or
 * phone, over one or more send types, with a SendMessageDataDTO payload.
 */
package com.drarara.thirdpart.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;

@Data
@ApiModel(value = "发送平台消息对象", description = "发送平台消息对象")
public class SendMessageDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    @ApiModelProperty("应用ID")
    private String appId;
    @ApiModelProperty("消息任务发送序列号唯一")
    private String sendId;
    @ApiModelProperty("消息类型编码")
    private String messageTypeCode;
    @ApiModelProperty("接收人账号")
    private String toPersons;
    @ApiModelProperty("接收部门id")
    private String toDepts;
    @ApiModelProperty("接收用户组id")
    private String toGroups;
    @ApiModelProperty("接收邮箱")
    private String toEmails;
    @ApiModelProperty("接收手机号")
    private String toPhones;
    /**
     * sendType is a String[] while each recipient field is a plain String, so a JSON body gives
     * sendType as an array such as ["a","b"].
     */
    @ApiModelProperty("发送方式")
    private String [] sendType;
    /**
     * Like the app request, promise and importantIdentity default to false, and Lombok names their
     * getters isPromise() and isImportantIdentity().
     */
    @ApiModelProperty("消息送达承诺")
    private boolean promise = false;
    @ApiModelProperty("是否重要消息标识")
    private boolean importantIdentity = false;

    private SendMessageDataDTO data;

}
