package com.lorrevel.cams.annotation;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * Used to generate a {@code @Module} class named after the enclosing class
 * with a {@code ConfigModule} suffix. The generated module takes every
 * {@code @FactoryConfig} parameter of the annotated method in its constructor
 * and provides each of them as a {@code @Named} dependency.
 * </p>
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.SOURCE)
public @interface FactoryMethod {

	/**
	 * The annotation that marks the classes to be listed as injects
	 * of the generated module.
	 *
	 * @return the annotation type
	 */
	Class<? extends Annotation> classAnnotation();


	/**
	 * @return the module to which the generated module adds
	 */
	Class<?> baseModule() default Object.class;
}
