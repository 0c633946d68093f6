/*
 * Names, per field, the JSON key whose value fills that field when a response is copied onto a
 * bean.
 */
package com.selmevia.rest.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * json key与field转化.
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = { ElementType.FIELD })
public @interface JsonToField {
	// A blank key, or one equal to the field's property name, leaves the property name as the key.
	String jsonKey() default "";
}
