package com.magic.client.annotation;

/**
 * Leaves a field out of the generated form.
 */
public @interface IgnoreField {
}
