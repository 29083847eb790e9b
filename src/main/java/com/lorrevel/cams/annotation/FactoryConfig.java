package com.lorrevel.cams.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * Used at compile time in conjunction with the {@code @FactoryMethod} annotated method
 * it marks a parameter as a configuration field, meaning it is a runtime dependency of
 * the generated module.
 * </p>
 *
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.SOURCE)
public @interface FactoryConfig {

	/**
	 * <p>
	 * The parameter name. It could be different from the actual
	 * used name within the factory method and used to share the
	 * parameter between components.
	 * </p>
	 * @return the name under which the parameter is provided
	 */
	String value();
}
