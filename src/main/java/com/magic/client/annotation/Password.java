package com.magic.client.annotation;

/**
 * Shows a String field as a password input.
 */
public @interface Password {
}
