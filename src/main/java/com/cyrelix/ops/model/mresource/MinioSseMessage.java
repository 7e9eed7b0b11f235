/*
 * Carries one MinIO progress or error notification, built with Lombok's builder, while @Data adds
 * getters, setters, equals, hashCode and toString.
 */
package com.cyrelix.ops.model.mresource;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Builder;
import lombok.Data;

@ApiModel(value = "MINIO SSE通知")
@Builder
@Data
public class MinioSseMessage {

    @ApiModelProperty(value = "类型[UNZIP(解压),COPY(复制),UPLOAD(上传),CHECK(检查资源),CONTRAST(文件名映射)]")
    private String type;

    @ApiModelProperty(value = "环节[ALL,SUB]")
    private String ring;

    @ApiModelProperty(value = "标识内容")
    private String key;

    @ApiModelProperty(value = "标识内容(真实文件名)")
    private String real;

    /**
     * A primitive double, so a message built without a step reports 0.0.
     */
    @ApiModelProperty(value = "进度值")
    private double step;

    @ApiModelProperty(value = "附加信息")
    private String message;

    @ApiModelProperty(value = "错误信息，如有值则为有错误")
    private String error;

    /**
     * When left unset this int is 0, which reads the same as an explicit 0.
     */
    @ApiModelProperty(value = "错误类型")
    private int errorType;


}
