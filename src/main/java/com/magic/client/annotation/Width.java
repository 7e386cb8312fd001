package com.magic.client.annotation;

/**
 * The width in pixels of a field's input.
 */
public @interface Width {
	int value();
}
