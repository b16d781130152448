package com.drarara.integrating.sso.shuweicas.utils;

import com.drarara.integrating.sso.sudicase.utils.CasUtil;

/**
 * 树维CAS工具类
 * The shuwei CAS steps (service URLs built from the swCas config, ticket validation, session
 * login) are those of sudicase.utils.CasUtil, which reads the same swCas config.
 */
public class CasUtils extends CasUtil {
}
