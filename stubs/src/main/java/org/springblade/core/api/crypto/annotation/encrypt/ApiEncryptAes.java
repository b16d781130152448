/*
 * Stand-in for the ApiEncryptAes annotation of SpringBlade's API crypto starter (not served for
 * this stack). It only marks a route: no response encryption runs here.
 */
package org.springblade.core.api.crypto.annotation.encrypt;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface ApiEncryptAes {

	String encryptFLag() default "";
}
