/*
 * Serializable message payload carried in the data field of both send requests, with Lombok @Data
 * generating accessors, equals and hashCode.
 */
package com.drarara.thirdpart.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;

@Data
@ApiModel(value = "消息对象", description = "消息对象")
public class SendMessageDataDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    @ApiModelProperty("消息标题")
    private String title;
    @ApiModelProperty("处理字段")
    private String handleKey;
    @ApiModelProperty("封面图URL")
    private String coverImageUrl;
    /**
     * Several attachments share this one string, comma-separated, e.g. "a.pdf,b.png" for two
     * files.
     */
    @ApiModelProperty("附件url,多附件英文逗号分隔")
    private String filesUrl;
    /**
     * Typed as Object, so any JSON value deserializes here.
     */
    @ApiModelProperty("消息类型模板定义的变量&值")
    private Object paramValueJson;

}
