/*
 * Stand-in: SpringBlade's @PreAuth aspect, evaluating the expression against ScopeAuthFun so that
 * the BladeX checks permissionAll()/permissionAllV2() resolve. Registered in place of the
 * open-source AuthAspect by ScopeAuthConfiguration.
 */
package org.springblade.core.secure.aspect;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springblade.core.secure.annotation.PreAuth;
import org.springblade.core.secure.auth.ScopeAuthFun;
import org.springblade.core.secure.exception.SecureException;
import org.springblade.core.tool.api.ResultCode;
import org.springblade.core.tool.utils.ClassUtil;
import org.springblade.core.tool.utils.StringUtil;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.expression.BeanFactoryResolver;
import org.springframework.core.MethodParameter;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

import java.lang.reflect.Method;

@Aspect
public class ScopeAuthAspect implements ApplicationContextAware {

	private static final ExpressionParser SPEL_PARSER = new SpelExpressionParser();

	private ApplicationContext applicationContext;

	@Around("@annotation(org.springblade.core.secure.annotation.PreAuth) || @within(org.springblade.core.secure.annotation.PreAuth)")
	public Object preAuth(ProceedingJoinPoint point) throws Throwable {
		Method method = ((MethodSignature) point.getSignature()).getMethod();
		PreAuth preAuth = ClassUtil.getAnnotation(method, PreAuth.class);
		// A missing or blank expression lets the call proceed in this stub, whereas SpringBlade's
		// AuthAspect rejects a blank expression as unauthorized.
		if (preAuth != null && StringUtil.isNotBlank(preAuth.value())) {
			StandardEvaluationContext context = new StandardEvaluationContext(new ScopeAuthFun());
			context.setBeanResolver(new BeanFactoryResolver(applicationContext));
			Object[] args = point.getArgs();
			for (int i = 0; i < args.length; i++) {
				MethodParameter parameter = ClassUtil.getMethodParameter(method, i);
				context.setVariable(parameter.getParameterName(), args[i]);
			}
			Boolean allowed = SPEL_PARSER.parseExpression(preAuth.value()).getValue(context, Boolean.class);
			if (!Boolean.TRUE.equals(allowed)) {
				throw new SecureException(ResultCode.UN_AUTHORIZED);
			}
		}
		return point.proceed();
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}
}
