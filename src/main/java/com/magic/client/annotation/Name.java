package com.magic.client.annotation;

/**
 * Marks a model class for ModelProcessor; on a field, its value is the field's title.
 */
public @interface Name {
	String value();
}
