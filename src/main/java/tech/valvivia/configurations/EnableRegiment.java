/*
 * Meta-annotation placed on a class; because it carries @Import, Spring also processes
 * RegimentMvcConfigurer as configuration whenever the annotated class is processed.
 */
package tech.valvivia.configurations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Import(RegimentMvcConfigurer.class)
@Documented
public @interface EnableRegiment {
}
