/*
 * Builds a JavaMailSenderImpl from a JavaMailSenderConfig. It copies host, the optional port,
 * credentials, protocol and the optional encoding. It then adds JavaMail keys for authentication,
 * certificate trust and the secure mode to the config's property map, and installs that map as the
 * sender's JavaMail properties.
 */
package com.drarara.smtp.mail;

import com.sun.mail.util.MailSSLSocketFactory;

import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;

public class DefaultJavaMailSenderFactory implements JavaMailSenderFactory {
	@Override
	public JavaMailSender create(JavaMailSenderConfig javaMailSenderConfig) {
		JavaMailSenderImpl sender = new JavaMailSenderImpl();
		applyProperties(sender, javaMailSenderConfig);
		return sender;
	}

	private void applyProperties(JavaMailSenderImpl sender, JavaMailSenderConfig javaMailSenderConfig) {
		sender.setHost(javaMailSenderConfig.getHost());
		// With a null port the sender keeps its own default port.
		if (javaMailSenderConfig.getPort() != null) {
			sender.setPort(javaMailSenderConfig.getPort());
		}
		sender.setUsername(javaMailSenderConfig.getUsername());
		sender.setPassword(javaMailSenderConfig.getPassword());
		sender.setProtocol(javaMailSenderConfig.getProtocol());

		if (javaMailSenderConfig.getDefaultEncoding() != null) {
			sender.setDefaultEncoding(javaMailSenderConfig.getDefaultEncoding().name());
		}

		SecureMode secureMode = javaMailSenderConfig.getSecureMode();
		// Entries are put straight into the map returned by getProperties, so a null map throws
		// NullPointerException here.
		Map<String, Object> extProps = javaMailSenderConfig.getProperties();
		// 强制身份验证
		extProps.put("mail.smtp.auth", "true");
		// 是否信任全部SSL证书
		if (javaMailSenderConfig.isSslTrustAll()){
			extProps.put("mail.smtp.ssl.checkserveridentity", "false");
			extProps.put("mail.smtp.ssl.trust",  "*");
		}
		// 验证SSL证书指定的一些host
		if (StringUtils.isNotBlank(javaMailSenderConfig.getSslTrustHost())) {
			MailSSLSocketFactory sf;
			try {
				sf = new MailSSLSocketFactory();
				sf.setTrustedHosts(javaMailSenderConfig.getSslTrustHost().split(","));
				extProps.put("mail.smtp.ssl.checkserveridentity", "true");
				extProps.put("mail.smtp.ssl.socketFactory", sf);
			} catch (GeneralSecurityException e) {
				e.printStackTrace();
			}
		}
		// Only one mode key is set. A NONE or null mode falls to the last branch and disables SSL.
		if (SecureMode.SSL.equals(secureMode)) {
			extProps.put("mail.smtp.ssl.enable", "true");
		} else if (SecureMode.STARTTLS.equals(secureMode)) {
			extProps.put("mail.smtp.starttls.enable", "true");
		} else if (SecureMode.SASL.equals(secureMode)) {
			extProps.put("mail.smtp.sasl.enable", "true");
		} else {
			extProps.put("mail.smtp.ssl.enable", "false");
		}

		// mail.smtp.auth was always added above, so this check always passes.
		if (!extProps.isEmpty()) {
			sender.setJavaMailProperties(asProperties(extProps));
		}
	}

	/**
	 * Convert a map to properties, isomorphically.
	 *
	 * @param source the source value to convert
	 * @return a properties instance
	 */
	private Properties asProperties(Map<String, Object> source) {
		// putAll keeps non-String values such as the socket factory, which getProperty would not
		// return but JavaMail can read through get.
		Properties properties = new Properties();
		properties.putAll(source);
		return properties;
	}

}
