package com.drarara.integrating.sso.signal.utils;

/**
 * CAS对接通用工具，同 shuweicas.utils.CommonUtils
 */
public class CommonUtils extends com.drarara.integrating.sso.shuweicas.utils.CommonUtils {
}
