package com.drarara.thirdpart.constant;

/**
* 服务名称常量
 */
public interface ApiNameConstant {
    /** 第三方服务名称 */
    String APPLICATION_THIRD_NAME = "drarara-thirdpart";
}
