/*
 * Checks that the running application maps request handlers for every controller class found on
 * the classpath. It compares the class names from an annotation scan of com.drarara with the bean
 * types of the handler methods in the MVC mapping. A controller that loads but exposes no mapped
 * method makes the test fail.
 */
package com.drarara;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.stereotype.Controller;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * the application starts with every built controller mapped.
 */
class ThirdpartApplicationTest extends ThirdpartTestBase {

	@Autowired
	private ApplicationContext context;

	@Autowired
	@Qualifier("requestMappingHandlerMapping")
	private RequestMappingHandlerMapping handlerMapping;

	@Test
	void everyBuiltControllerIsMapped() {
		// Passing false turns off the default filters, so only classes carrying Controller,
		// directly or as a meta-annotation such as RestController, are found.
		ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
		scanner.addIncludeFilter(new AnnotationTypeFilter(Controller.class));
		Set<String> built = new TreeSet<>();
		for (BeanDefinition candidate : scanner.findCandidateComponents("com.drarara")) {
			built.add(candidate.getBeanClassName());
		}
		Set<String> mapped = new TreeSet<>();
		for (HandlerMethod method : handlerMapping.getHandlerMethods().values()) {
			mapped.add(method.getBeanType().getName());
		}
		Set<String> missing = new HashSet<>(built);
		missing.removeAll(mapped);
		// One known controller must be among the candidates, so an empty scan cannot pass by
		// accident.
		assertTrue(built.contains("com.drarara.thirdpart.controller.ConfigNewController"));
		assertEquals(new TreeSet<>(), new TreeSet<>(missing), "controllers without mappings");
		// The context may also hold controller beans from packages outside the scan, so it is
		// compared with at least rather than equal.
		assertTrue(context.getBeansWithAnnotation(Controller.class).size() >= built.size());
	}
}
