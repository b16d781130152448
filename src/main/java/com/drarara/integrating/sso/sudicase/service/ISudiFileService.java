/*
 * Declares the operation that fetches a WeChat JS-SDK signature.
 */
package com.drarara.integrating.sso.sudicase.service;

import me.chanjar.weixin.common.bean.WxJsapiSignature;

public interface ISudiFileService {

    //获取微信签名
    WxJsapiSignature queryWxJsapiSignature();
}
