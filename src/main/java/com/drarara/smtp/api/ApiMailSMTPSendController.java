/*
 * Exposes two POST endpoints under /v1/api/mail/smtp that check the request's recipient, subject
 * and text, print them, and pass them to MailSMTPSenderService. The service's boolean outcome is
 * mapped to a success or failure R. The two endpoints differ only in calling sendMail or
 * sendMailBatch.
 */
package com.drarara.smtp.api;

import cn.hutool.core.lang.Assert;

import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.drarara.smtp.mail.MailSenderSendRequest;
import com.drarara.smtp.service.MailSMTPSenderService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.validation.Valid;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.secure.annotation.PreAuth;
import org.springblade.core.tool.api.R;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
  * 邮件发送接口控制类
 */
@AllArgsConstructor
@PreAuth("permissionAllV2()")
@RestController
@RequestMapping("/v1/api/mail/smtp")
@Api(value = "邮件发送接口", tags = "邮件发送接口")
public class ApiMailSMTPSendController {
	private static final Logger log = LoggerFactory.getLogger(ApiMailSMTPSendController.class);
	/**
	 * Supplied through the Lombok all-args constructor, which Spring uses for injection.
	 */
	private MailSMTPSenderService mailSMTPSenderService;

	/**
	 * Each Hutool Assert.notEmpty throws IllegalArgumentException with its message when the field
	 * is null or empty, so the service is reached only with all three present. R.status turns true
	 * into a success result and false into a failure result.
	 */
	@ApiLog("邮件发送接口")
	@PostMapping("/send")
	@ApiOperationSupport(order = 1)
	@ApiOperation(value = "邮件发送接口", notes = "传入mailSenderSendRequest")
	public R send(@Valid @RequestBody MailSenderSendRequest mailSenderSendRequest){
		//参数校验
		Assert.notEmpty(mailSenderSendRequest.getTo(), "收件人不能为空");
		Assert.notEmpty(mailSenderSendRequest.getSubject(), "邮件主题不能为空");
		Assert.notEmpty(mailSenderSendRequest.getText(), "邮件内容不能为空");

		//获取参数
		String to = mailSenderSendRequest.getTo();
		String subject = mailSenderSendRequest.getSubject();
		String text = mailSenderSendRequest.getText();

		//进行处理
		System.out.println(String.format("ApiMailSMTPSendController.send to [%s] " +
				"subject [%s], text [%s]", to, subject, text));
		//获取结果 调用service进行下一步处理
		boolean resultFlag = mailSMTPSenderService.sendMail(to, subject, text);
		//返回结果
		return R.status(resultFlag);
	}
	/**
	 * Runs the same checks as send. The recipient string goes unchanged to sendMailBatch, so how
	 * several addresses are read from it is decided by the service.
	 */
	@ApiLog("邮件批量发送接口")
	@PostMapping("/sendBatch")
	@ApiOperationSupport(order = 1)
	@ApiOperation(value = "邮件批量发送接口", notes = "传入mailSenderSendRequest")
	public R sendBatch(@Valid @RequestBody MailSenderSendRequest mailSenderSendRequest){
		//参数校验
		Assert.notEmpty(mailSenderSendRequest.getTo(), "收件人不能为空");
		Assert.notEmpty(mailSenderSendRequest.getSubject(), "邮件主题不能为空");
		Assert.notEmpty(mailSenderSendRequest.getText(), "邮件内容不能为空");

		//获取参数
		String to = mailSenderSendRequest.getTo();
		String subject = mailSenderSendRequest.getSubject();
		String text = mailSenderSendRequest.getText();

		//进行处理
		System.out.println(String.format("ApiMailSMTPSendController.send to [%s] " +
				"subject [%s], text [%s]", to, subject, text));
		//获取结果 调用service进行下一步处理
		boolean resultFlag = mailSMTPSenderService.sendMailBatch(to, subject, text);


		//返回结果
		return R.status(resultFlag);
	}

}
