package com.drarara.smtp.mail;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * SMTP 连接配置，由 {@link JavaMailSenderFactory} 生成 JavaMailSender。
 */
@Getter
@Setter
public class JavaMailSenderConfig {

	/** SMTP 服务器 */
	private String host;
	/** 端口，为空时用协议默认端口 */
	private Integer port;
	/** 登录用户 */
	private String username;
	/** 登录密码(授权码) */
	private String password;
	/** 协议 */
	private String protocol = "smtp";
	/** MimeMessage 默认编码 */
	private Charset defaultEncoding = StandardCharsets.UTF_8;
	/** 连接方式 */
	private SecureMode secureMode = SecureMode.NONE;
	/** 是否信任全部 SSL 证书 */
	private boolean sslTrustAll;
	/** 信任其证书的主机，多个以 , 分隔 */
	private String sslTrustHost;
	/** 其它 JavaMail 属性(mail.smtp.*)，工厂会往里补充 */
	private Map<String, Object> properties = new HashMap<>();
}
