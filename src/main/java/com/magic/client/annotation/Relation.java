package com.magic.client.annotation;

/**
 * A field that refers to another model; x, y, w, h and provider place and template its popup.
 */
public @interface Relation {
	Class<?> type();

	int x() default 0;

	int y() default 0;

	int w() default 0;

	int h() default 0;

	Class<?> provider() default Void.class;
}
