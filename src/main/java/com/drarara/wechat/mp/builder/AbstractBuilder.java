/*
 * Base for reply builders: each subclass turns reply content and the incoming message into an
 * outgoing reply message.
 */
package com.drarara.wechat.mp.builder;

import me.chanjar.weixin.mp.api.WxMpService;
import me.chanjar.weixin.mp.bean.message.WxMpXmlMessage;
import me.chanjar.weixin.mp.bean.message.WxMpXmlOutMessage;

public abstract class AbstractBuilder{

  public abstract WxMpXmlOutMessage build(String content, WxMpXmlMessage wxMessage,
      WxMpService service);

}
