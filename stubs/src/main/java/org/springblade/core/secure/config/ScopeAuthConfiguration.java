/*
 * Stand-in: puts ScopeAuthAspect in place of the open-source "authAspect" bean of
 * blade-core-secure's SecureConfiguration (whose AuthFun lacks the BladeX API-scope checks).
 */
package org.springblade.core.secure.config;

import org.springblade.core.secure.aspect.ScopeAuthAspect;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Replaces any bean definition named authAspect with ScopeAuthAspect before beans are created; the
 * factory method is static so the post-processor can run early.
 */
@Configuration(proxyBeanMethods = false)
public class ScopeAuthConfiguration {

	@Bean
	public static BeanDefinitionRegistryPostProcessor scopeAuthAspectRegistrar() {
		return new BeanDefinitionRegistryPostProcessor() {
			@Override
			public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) {
				if (registry.containsBeanDefinition("authAspect")) {
					registry.removeBeanDefinition("authAspect");
				}
				registry.registerBeanDefinition("authAspect", new RootBeanDefinition(ScopeAuthAspect.class));
			}

			@Override
			public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
			}
		};
	}
}
