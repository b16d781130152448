/*
 * Declares the service that returns WeChat JS-SDK signature data for a page URL.
 */
package com.drarara.integrating.wxny.service;

import org.springblade.core.tool.api.R;

public interface IWxnyAppService {

    R queryWxJsapiSignature(String url);


}
