package com.magic.client.annotation;

/**
 * The template provider of a model's form, and the templates it may be switched to.
 */
public @interface Template {
	Class<?> provider() default Void.class;

	Class<?>[] templates() default {};
}
