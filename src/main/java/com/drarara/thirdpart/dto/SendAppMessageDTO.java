/*
 * Request to push an app message to everyone, to device clientIds or to tags, with a
 * SendMessageDataDTO payload; Lombok @Data supplies accessors, equals and hashCode.
 */
package com.drarara.thirdpart.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;

@Data
@ApiModel(value = "发送平台消息对象", description = "发送平台消息对象")
public class SendAppMessageDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    @ApiModelProperty("应用ID")
    private String appId;
    @ApiModelProperty("消息任务发送序列号唯一")
    private String sendId;
    @ApiModelProperty("消息类型编码")
    private String messageTypeCode;
    /**
     * Primitive booleans default to false, so an omitted flag means no broadcast; Lombok names
     * this getter isAll().
     */
    @ApiModelProperty("是否全体推送")
    private boolean all = false;
    @ApiModelProperty("设备clientId")
    private String clientIds;
    @ApiModelProperty("标签")
    private String tags;
    @ApiModelProperty("消息送达承诺")
    private boolean promise = false;
    @ApiModelProperty("是否重要消息标识")
    private boolean importantIdentity = false;

    /**
     * Carries no annotation or validation here, so it can arrive null.
     */
    private SendMessageDataDTO data;
}
