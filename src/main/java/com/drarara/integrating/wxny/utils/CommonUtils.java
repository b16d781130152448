package com.drarara.integrating.wxny.utils;

/**
 * 通用工具，同 shuweicas.utils.CommonUtils
 */
public class CommonUtils extends com.drarara.integrating.sso.shuweicas.utils.CommonUtils {
}
