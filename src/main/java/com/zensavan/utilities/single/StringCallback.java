package com.zensavan.utilities.single;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for methods, carrying a string value; kept at runtime.
 */
@Target( ElementType.METHOD )
@Retention( RetentionPolicy.RUNTIME )
public @interface StringCallback {
	/**
	 * The string value.
	 */
	String value();
}
